/*
 * Builds a six-panel wizard. It loads a local WFS configuration, lets the user pick a feature type
 * and choose a data source (a database table or a shape file), shows the properties and a summary,
 * then writes a generated schema to the feature type's file. All actions are closures over shared
 * panel instances: the data-source step changes ftPanel's selected FeatureType in place, the
 * properties and summary steps read it, and its file is the final output target.
 * choicePanel.getSelection() drives a 0/1/2 switch (PostGIS, Oracle, shape file) repeated in three
 * actions, so those cases must stay in step. Blackboard lists keep known files, namespaces and SRS
 * codes.
 */
package de.mellezo.deejump.owsconfig.plugin;

import com.vividsolutions.jump.util.Blackboard;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.jump.workbench.ui.plugin.PersistentBlackboardPlugIn;

import de.mellezo.deejump.owsconfig.data.FeatureType;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.ui.ChoicePanel;
import de.mellezo.deejump.owsconfig.ui.ChooseLocalConfigurationPanel;
import de.mellezo.deejump.owsconfig.ui.DBLoginPanel;
import de.mellezo.deejump.owsconfig.ui.DBTablePanel;
import de.mellezo.deejump.owsconfig.ui.FeatureTypesPanel;
import de.mellezo.deejump.owsconfig.ui.PropertiesPanel;
import de.mellezo.deejump.owsconfig.ui.SelectShapePanel;
import de.mellezo.deejump.owsconfig.ui.StackedPanel;
import de.mellezo.deejump.owsconfig.ui.SummaryPanel;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.deejump.util.Wizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.transform.TransformerException;

import org.deegree.datatypes.UnknownTypeException;
import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;

public class LocalWFSWizard {
	
	protected static final ILogger LOG = LoggerFactory.getLogger(LocalWFSWizard.class); 
	
	protected static Wizard getWizard(PlugInContext context ) {
        Blackboard blackboard = PersistentBlackboardPlugIn.get( context.getWorkbenchContext() );
        LinkedList<JPanel> panels = new LinkedList<JPanel>();
        LinkedList<Wizard.Action> actions = new LinkedList<Wizard.Action>();
                        
        // panel 1
        final List<String> fs = GuiUtils.getList( blackboard, "OWSConfigPlugin.fileListWFS" );
        final Vector<String> namespaces = GuiUtils.getList(blackboard, "OWSConfigPlugin.namespacesList");
        final ChooseLocalConfigurationPanel confPanel = 
            new ChooseLocalConfigurationPanel(new Vector<String>(fs), new ChooseLocalConfigurationPanel.WFSHandler());
        // ftPanel is created before step one's action because that action loads the chosen
        // configuration into it.
        final FeatureTypesPanel ftPanel = new FeatureTypesPanel(namespaces, false);
        panels.add( confPanel );
        actions.add( new Wizard.Action() {
            public boolean backward() {
                return true;
            }
            public boolean forward() {
                // The list is saved before validation, so it is stored even when empty or when the
                // configuration later fails to parse.
                GuiUtils.putList( blackboard, "OWSConfigPlugin.fileListWFS", confPanel.getServices() );
                
                if(confPanel.getServices().size()==0)
                    return false;
                
                try {
                    // Only the first service path is used as the configuration's location; a parse
                    // error returns false silently.
                    ftPanel.setContent(confPanel.getConfiguration(), confPanel.getServices().get(0));
                } catch (XMLParsingException e) {
                    return false;
                }
                
                return true;
            }
            
            public boolean canForward() {             
                return confPanel.getServices().size() > 0 && confPanel.serviceLoaded;
            }

            public void addListener(ActionListener listener) {
                confPanel.locations.addActionListener( listener );
                confPanel.setActionListener( listener );
            }
        } );
        
        // panel 2
        panels.add(ftPanel);
        actions.add(PluginUtils.getFtPanelAction(blackboard, ftPanel));
    
        // panel 3
        ArrayList<JPanel> stacked = new ArrayList<JPanel>();
        // Known shape files and SRS codes come from the blackboard; the same srsList Vector is
        // passed to both the shape and table panels.
        final Vector<String> sfiles = 
            new Vector<String>(GuiUtils.getList(blackboard, "OWSConfigPlugin.fileListShape"));
        final Vector<String> srsList = new Vector<String>(GuiUtils.getList(blackboard, "OWSConfigPlugin.srsList"));
        final SelectShapePanel selectShape = new SelectShapePanel(sfiles, srsList);
        stacked.add(selectShape);
        
        final Vector<String> tables = new Vector<String>();
        tables.add("philosopher");
        final DBTablePanel tablePanel = new DBTablePanel(tables, srsList);
        stacked.add(tablePanel);
        
        // The stacked panel holds the shape panel at index 0 and the table panel at index 1.
        final StackedPanel stackedPanel = new StackedPanel( stacked );
        // propertiesPanel starts with whatever type ftPanel selects at construction; the
        // data-source step's forward later replaces it through setFeatureType.
        final PropertiesPanel propertiesPanel = new PropertiesPanel(ftPanel.getSelectedFeatureType()); 
        final DBLoginPanel loginPanel = new DBLoginPanel();
        // The choice index from this panel selects the branches below: 0 PostGIS, 1 Oracle, 2
        // shape file, as the case comments name them.
        final ChoicePanel choicePanel = new ChoicePanel(OWSConfigPlugin.DATASTORES, I18N.get("OWSConfigPlugin.selectdatasource"));
        panels.add( choicePanel );
        actions.add(PluginUtils.getChoicePanelAction(blackboard, loginPanel, tablePanel, stackedPanel, choicePanel));
        
        // panel 6
        List<JLabel> keys = new LinkedList<JLabel>();
        keys.add(new JLabel(I18N.get("SummaryPanel.config")));
        keys.add(new JLabel(I18N.get("SummaryPanel.editedfeaturetype")));
        keys.add(new JLabel(I18N.get("SummaryPanel.wfssourcetype")));
        keys.add(new JLabel(I18N.get("SummaryPanel.wfssource")));
        keys.add(new JLabel(I18N.get("SummaryPanel.usedattributes")));
        List<String> values = new LinkedList<String>();
        values.add("<html>WFS on localhost:8080<br>/home/jdoe/wfs.xml</html>");
        values.add("<html>app:country<br>/home/jdoe/featuretypes/country.xsd</html>");
        values.add("PostGIS");
        values.add("<html>jdbc:postgresql://db.example:5432/deegreetest<br>tab_country</html>");
        values.add("app:geom, app:id");
        final SummaryPanel summary = new SummaryPanel(keys, values);
        
        // panel 4
        panels.add( stackedPanel );
        actions.add(new Wizard.Action() {
			
			// Each table selection looks up the table's SRID with the login panel's credentials
			// and then notifies the wizard's listener, whether or not the lookup worked.
			public void addListener(final ActionListener listener) {
				
				/**
				 * Determines the SRID for the SRS if possible and
				 * puts it selected as the first element in the list.
				 */
				tablePanel.tables.addListSelectionListener( new ListSelectionListener() {
				    public void valueChanged( ListSelectionEvent e ) {				
						
				    	try {
							String srid = GuiUtils.getSRID(loginPanel.getSelectedUrl(), loginPanel.getUsername(), loginPanel.getPassword(), 
									tablePanel.tables.getSelectedValue());
							
							// A result of "-1" leaves the list alone; otherwise the code moves to
							// the front, e.g. ["4326","31467"] with "31467" becomes
							// ["31467","4326"]. Removing it first keeps it from appearing twice.
							if (!srid.equals("-1")) {
								tablePanel.srsList.remove(srid);
								tablePanel.srsList.add(0, srid);
								tablePanel.srs.setSelectedIndex(0);
							}
						} catch (ClassNotFoundException e1) {
							e1.printStackTrace();
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
					        
						listener.actionPerformed(new ActionEvent(this, 0, "none"));
				    }
				});	    
			}
	
	        public boolean backward() {
	            return true;
	        }
	
	        public boolean forward() {
				// The selected FeatureType is changed in place, so the properties, summary and
				// write steps all see the new attributes and SRS.
				FeatureType featureType = ftPanel.getSelectedFeatureType();  // old feature type description
				switch(choicePanel.getSelection()) {
				case 0: // PostGIS
				case 1: // Oracle
					// Both attribute lists are cleared so getColumns fills them from the table
					// alone instead of appending to the old names and types.
					featureType.attributeNames.clear();
					featureType.attributeTypes.clear();
					try {
						GuiUtils.getColumns(loginPanel.getSelectedUrl(), loginPanel.getUsername(), loginPanel.getPassword(), 
				    							tablePanel.tables.getSelectedValue(), featureType.attributeNames, featureType.attributeTypes);
					} catch (ClassNotFoundException e) {
						GuiUtils.unknownError(LOG, e, null);
						return false;
					} catch (SQLException e) {
						JOptionPane.showMessageDialog(null, I18N.get("OWSConfigPlugin.dberrormsg", e.getLocalizedMessage()), 
								I18N.get("OWSConfigPlugin.dberrortitle"), JOptionPane.ERROR_MESSAGE);
						return false;
					} catch (UnknownTypeException e) {
						JOptionPane.showMessageDialog(null, I18N.get("OWSConfigPlugin.dberrormsg", e.getLocalizedMessage()), 
								I18N.get("OWSConfigPlugin.dberrortitle"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
					// The possibly reordered SRS list is saved, and its first entry, the one an
					// SRID lookup moves to the front, becomes the type's SRS.
					GuiUtils.putList(blackboard, "OWSConfigPlugin.srsList", tablePanel.srsList);
					featureType.srs = tablePanel.srsList.get(0); // Apply SRS
					break;
				case 2: // shape file
					// The shape case is handed to a helper, and a false result keeps the wizard on
					// this step.
					if(!PluginUtils.updateFeatureTypeFromShape( featureType, blackboard, selectShape)){
						return false;
					}
					break;
				}
				
				// Any other selection value reaches here with the type unchanged.
				propertiesPanel.setFeatureType(featureType);
		        return true;
		    }

		    public boolean canForward() {
	            // Database choices need a selected table before moving on; case 1 runs to the
	            // switch end without a break, and the shape file or any other value always passes.
	            switch(choicePanel.getSelection()) {
	            case 0: // PostGIS
	            case 1: // Oracle
	                if ( tablePanel.tables.getSelectedValue() == null ) return false;
	        }
	            
	        return true;
	    }    
        } );
        
        // panel 5
        panels.add(propertiesPanel);
        actions.add(new Wizard.Action() {
        	
			public void addListener(ActionListener listener) {			
			}
	
	        public boolean backward() {
	            return true;
	        }
	
	        // Builds the summary values in label order. ds starts as the shape label, so case 2
	        // only sets src; e.g. PostGIS with table t gives "<html>url<br>t</html>".
	        public boolean forward() {
	        	FeatureType type = ftPanel.getSelectedFeatureType();
	        	List<String> values = new LinkedList<String>();
	        	values.add(confPanel.describeConfiguration());
	        	// Shown as {namespace}:name with only the schema file's name, not its path.
	        	values.add("<html>{" + type.namespace + "}:" + type.name + "<br>" + type.file.getName() + "</html>");
	        	String ds = I18N.get("OWSConfigPlugin.shape");
	        	String src = "";
	        	switch(choicePanel.getSelection()) {
				case 0: // PostGIS
					ds = I18N.get("OWSConfigPlugin.postgis");
					src = "<html>" + loginPanel.getSelectedUrl() + "<br>" + tablePanel.tables.getSelectedValue() + "</html>";
					break;
				case 1: // Oracle
					ds = I18N.get("OWSConfigPlugin.oracle");
					src = "<html>" + loginPanel.getSelectedUrl() + "<br>" + tablePanel.tables.getSelectedValue() + "</html>";
					break;
				case 2: // shape file
					// Only the shape file's name is shown, without its directory.
					src = new File(selectShape.getShapeFileName()).getName();
					break;
				}
				values.add(ds);
				values.add(src);
				values.add(PluginUtils.getAttributesString(propertiesPanel));
				summary.setTexts(values);
		        return true;
	        }
	
	        public boolean canForward() {
	            return true;
	        } 
        } );
        
        // panel 6
        panels.add(summary);
        actions.add( new Wizard.Action() {
        	public void addListener(ActionListener listener) {
			}

	        public boolean backward() {
	            return true;
	        }
	
	        public boolean forward() {
	        	FeatureType featureType = ftPanel.getSelectedFeatureType();
	    		// The schema is generated from the edited type plus the data-source inputs; a null
	    		// result stops here before anything is written.
	    		XMLFragment doc = PluginUtils.getSchema(featureType, choicePanel.getSelection(), 
	    										tablePanel.tables.getSelectedValue(), 
	    										loginPanel.getUsername(), loginPanel.getPassword(), 
	    										loginPanel.getSelectedUrl(), selectShape);
	    		if (doc == null)
	    			return false;
	    		
				// If writing fails, the error is shown and the wizard stays on this panel.
				try (FileWriter out = new FileWriter(featureType.file)) {
					doc.prettyPrint(out);
				} catch (TransformerException e) {
					JOptionPane.showMessageDialog(null, I18N.get("OWSConfigPlugin.writingfilemsg", e.getLocalizedMessage()), 
							I18N.get("OWSConfigPlugin.writingfiletitle"), JOptionPane.ERROR_MESSAGE);
					return false;
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, I18N.get("OWSConfigPlugin.writingfilemsg", e.getLocalizedMessage()), 
							I18N.get("OWSConfigPlugin.writingfiletitle"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
	    		
	    		// The restart notice appears only after the schema was written.
	    		JOptionPane.showMessageDialog(null, I18N.get("General.restartservice"), I18N.get("General.information"), JOptionPane.INFORMATION_MESSAGE);	
	    		
	            return true;
	        }
	
	        public boolean canForward() {
	            return true;
	        } 
        } );
        
		return new Wizard( context.getWorkbenchFrame(), panels, actions );
    }
}
