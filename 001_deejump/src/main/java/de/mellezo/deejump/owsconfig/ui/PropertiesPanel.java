package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.data.FeatureType;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the attributes of a feature type in a table where the user can choose one and edit its name and SQL
 * type, and the transactions the feature type allows.
 */
public class PropertiesPanel extends JPanel {

    private static final long serialVersionUID = 8208409617225963497L;

    /**
     * the feature type shown, may be null
     */
    public FeatureType type;

    /**
     * one row per attribute: name and SQL type
     */
    public final DefaultTableModel attributes = new DefaultTableModel( new Object[] {
                                                                                     I18N.get( "General.name" ),
                                                                                     I18N.get( "PropertiesPanel.type" ) },
                                                                       0 );

    private final JTable table = new JTable( attributes );

    public final JCheckBox insert = new JCheckBox( I18N.get( "PropertiesPanel.insert" ) );

    public final JCheckBox update = new JCheckBox( I18N.get( "PropertiesPanel.update" ) );

    public final JCheckBox delete = new JCheckBox( I18N.get( "PropertiesPanel.delete" ) );

    /**
     * @param type
     *            may be null, see setFeatureType
     */
    public PropertiesPanel( FeatureType type ) {
        GridBagConstraints gb = GuiUtils.initPanel( this );
        // The table takes any extra space; the checkbox column below does not grow vertically.
        gb.fill = GridBagConstraints.BOTH;
        gb.weightx = 1;
        gb.weighty = 1;
        add( GuiUtils.addWithSize( new JScrollPane( table ), 400, 200 ), gb );
        ++gb.gridy;
        gb.fill = GridBagConstraints.NONE;
        gb.weighty = 0;
        add( GuiUtils.makeColumn( gb, insert, update, delete ), gb );
        // With a null type the table stays empty until setFeatureType is called.
        if ( type != null ) {
            setFeatureType( type );
        }
    }

    /**
     * Shows the feature type.
     * 
     * @param type
     */
    public void setFeatureType( FeatureType type ) {
        this.type = type;
        // Drops the rows of the type shown before.
        attributes.setRowCount( 0 );
        // attributeNames and attributeTypes are parallel lists, and row i shows index i of both.
        for ( int i = 0; i < type.attributeNames.size(); ++i ) {
            attributes.addRow( new Object[] { type.attributeNames.get( i ), type.attributeTypes.get( i ) } );
        }
        insert.setSelected( type.insert );
        update.setSelected( type.update );
        delete.setSelected( type.delete );
    }

    /**
     * Copies the edited names, types and transactions to the feature type.
     */
    public void updateFeaturetype() {
        // Commits a cell still being edited, otherwise its typed value would not be in the model
        // yet.
        if ( table.isEditing() ) {
            table.getCellEditor().stopCellEditing();
        }
        // Written back by index, so the rows must still match the type's lists one to one. Types
        // are upper-cased, e.g. " varchar " becomes "VARCHAR".
        for ( int i = 0; i < attributes.getRowCount(); ++i ) {
            type.attributeNames.set( i, attributes.getValueAt( i, 0 ).toString().trim() );
            type.attributeTypes.set( i, attributes.getValueAt( i, 1 ).toString().trim().toUpperCase() );
        }
        type.insert = insert.isSelected();
        type.update = update.isSelected();
        type.delete = delete.isSelected();
    }

    @Override
    public String toString() {
        return I18N.get( "PropertiesPanel.title" );
    }
}
