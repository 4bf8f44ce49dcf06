/*
 * Configuration web service that reads its settings from servlet init parameters and then answers
 * each request according to its REQUEST parameter. A login request is handled without a session.
 * Every other request must carry a session id that is known, alive, and owned by a user still
 * present in the loaded user list. Each request name maps to an operation object: its constructor
 * parses the lower-cased parameter map and may set its error flag, and it is then performed
 * against the shared Users, Services and Config state. Create, remove and extract requests write
 * the services and users files back only after they succeed, and all failures here are reported as
 * a ServiceExceptionReport XML document. The synchronized user-maintenance methods reload the
 * users file before each change, so every edit starts from what is currently on disk.
 */
package de.mellezo.wcfgs;

import de.mellezo.wcfgs.data.Services;
import de.mellezo.wcfgs.data.Users;
import de.mellezo.wcfgs.i18n.I18N;
import de.mellezo.wcfgs.operation.AddUser;
import de.mellezo.wcfgs.operation.ChangeUser;
import de.mellezo.wcfgs.operation.CreateService;
import de.mellezo.wcfgs.operation.DescribeEnvironment;
import de.mellezo.wcfgs.operation.DescribeService;
import de.mellezo.wcfgs.operation.ExtractLocalWCS;
import de.mellezo.wcfgs.operation.ExtractLocalWFS;
import de.mellezo.wcfgs.operation.FindService;
import de.mellezo.wcfgs.operation.GetColumns;
import de.mellezo.wcfgs.operation.GetConfiguration;
import de.mellezo.wcfgs.operation.GetMyServices;
import de.mellezo.wcfgs.operation.GetSRID;
import de.mellezo.wcfgs.operation.GetServices;
import de.mellezo.wcfgs.operation.GetTables;
import de.mellezo.wcfgs.operation.GetUsers;
import de.mellezo.wcfgs.operation.Login;
import de.mellezo.wcfgs.operation.OverwriteLocalWCS;
import de.mellezo.wcfgs.operation.OverwriteLocalWFS;
import de.mellezo.wcfgs.operation.PutConfiguration;
import de.mellezo.wcfgs.operation.RemoveService;
import de.mellezo.wcfgs.operation.RemoveUser;
import de.mellezo.wcfgs.operation.RestartService;
import de.mellezo.wcfgs.operation.RunRTB;
import de.mellezo.wcfgs.operation.StartService;
import de.mellezo.wcfgs.operation.StopService;
import de.mellezo.wcfgs.operation.UploadShapefile;
import de.mellezo.wcfgs.util.MD5Hasher;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.deegree.datatypes.QualifiedName;
import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.util.StringTools;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLTools;
import org.deegree.security.session.MemoryBasedSessionManager;
import org.deegree.security.session.Session;
import org.deegree.security.session.SessionStatusException;

/**
 * Holds the parsed configuration and the in-memory user and service lists that all requests share;
 * init must succeed before service can use them.
 */
public class CfgServlet extends GenericServlet {

    private static final long serialVersionUID = 8367393637606193622L;
    
    /**
     * Static so that the static sendError can also log through it.
     */
    protected static final ILogger LOG = LoggerFactory.getLogger( CfgServlet.class );
    
    private Config config;

    /**
     * Process-wide session store; service looks up the "session" parameter here, and no session is
     * created in this class itself.
     */
    public static MemoryBasedSessionManager sessionManager = MemoryBasedSessionManager.getInstance();
    
    /**
     * Replaced wholesale whenever addUser, updateUser or removeUser reload the users file; service
     * reads the current instance on every request.
     */
    private Users users;
    
    /**
     * Loaded once in init; after a successful create, remove or extract request, its state is
     * written back to config.services.
     */
    private Services services;

    /**
     * Handles each init parameter by case-insensitive name and ignores unknown names; files are
     * loaded as soon as their parameter is seen, so a bad users or services file stops deployment.
     */
    @Override
    public void init()
                            throws ServletException {
        ServletConfig conf = getServletConfig();
        config = new Config();

        Enumeration<?> enumer = conf.getInitParameterNames();
        while ( enumer.hasMoreElements() ) {
            String p = (String) enumer.nextElement();
            // Surrounding whitespace in a value is dropped before it is used as a path, number or
            // URL.
            String param = conf.getInitParameter( p ).trim();
            if ( p.equalsIgnoreCase( "users" ) ) {
                // Resolved against the web application root, e.g. "WEB-INF/users.xml" becomes that
                // file under the directory returned by getRealPath("/").
                config.users = new File( new File( getServletContext().getRealPath( "/" ) ), param );
                try {
                    users = new Users( config.users );
                } catch ( IOException e ) {
                    throw new ServletException( I18N.get( "CfgServlet.wronginitparam", "Users" ), e );
                }
            }
            if ( p.equalsIgnoreCase( "admin" ) ) {
                config.admin = param;
            }
            if ( p.equalsIgnoreCase( "duration" ) ) {
                // Seconds; a non-numeric value makes parseInt throw NumberFormatException, which
                // is not caught and ends init.
                config.duration = Integer.parseInt( param );
            }
            if ( p.equalsIgnoreCase( "services" ) ) {
                // Resolved against the web application root, like the users file, and loaded
                // immediately.
                config.services = new File( new File( getServletContext().getRealPath( "/" ) ), param );
                try {
                    services = new Services( config.services );
                } catch ( IOException e ) {
                    throw new ServletException( I18N.get( "CfgServlet.wronginitparam", "Services", param ), e );
                }
            }
            if ( p.equalsIgnoreCase( "baseurl" ) ) {
                // Kept as a File built from the raw value, without resolving it against the web
                // application root.
                config.baseURL = new File( param );
            }
            // The three template parameters override the classpath defaults set in Config; a
            // malformed URL aborts init.
            if ( p.equalsIgnoreCase( "wmstemplate" ) ) {
                try {
                    config.wmsTemplate = new URL( param );
                } catch ( MalformedURLException e ) {
                    throw new ServletException( I18N.get( "CfgServlet.wronginitparam", "WMSTemplate", param ), e );
                }
            }
            if ( p.equalsIgnoreCase( "wfstemplate" ) ) {
                try {
                    config.wfsTemplate = new URL( param );
                } catch ( MalformedURLException e ) {
                    throw new ServletException( I18N.get( "CfgServlet.wronginitparam", "WFSTemplate", param ), e );
                }
            }
            if ( p.equalsIgnoreCase( "wcstemplate" ) ) {
                try {
                    config.wcsTemplate = new URL( param );
                } catch ( MalformedURLException e ) {
                    throw new ServletException( I18N.get( "CfgServlet.wronginitparam", "WCSTemplate", param ), e );
                }
            }
            if ( p.equalsIgnoreCase( "template" ) ) {
                // Checked for existence right away, so a missing template stops deployment rather
                // than failing a later request.
                config.template = new File( getServletContext().getRealPath( "/" ), param );
                if ( !config.template.exists() ) {
                    throw new ServletException( I18N.get( "CfgServlet.wronginitparam", "Template", param ) );
                }
            }

            // Connection settings are stored verbatim and are not validated here.
            if ( p.equalsIgnoreCase( "tomcataddress" ) ) {
                config.tomcataddress = param;
            }
            if ( p.equalsIgnoreCase( "tomcatuser" ) ) {
                config.tomcatuser = param;
            }
            if ( p.equalsIgnoreCase( "tomcatpassword" ) ) {
                config.tomcatpassword = param;
            }
            if ( p.equalsIgnoreCase( "postgisaddress" ) ) {
                config.postgisaddress = param;
            }
            if ( p.equalsIgnoreCase( "postgisuser" ) ) {
                config.postgisuser = param;
            }
            if ( p.equalsIgnoreCase( "postgispassword" ) ) {
                config.postgispassword = param;
            }
            if ( p.equalsIgnoreCase( "oracleaddress" ) ) {
                config.oracleaddress = param;
            }
            if ( p.equalsIgnoreCase( "oracleuser" ) ) {
                config.oracleuser = param;
            }
            if ( p.equalsIgnoreCase( "oraclepassword" ) ) {
                config.oraclepassword = param;
            }
        }
        // Only template, users, baseurl, services and tomcataddress are mandatory; admin,
        // duration, the credentials, the database settings and the template URLs fall back to null
        // or to the defaults in Config.
        if ( config.template == null )
            throw new ServletException( I18N.get( "CfgServlet.missingparam", "Template" ) );
        if ( config.users == null )
            throw new ServletException( I18N.get( "CfgServlet.missingparam", "Users" ) );
        if ( config.baseURL == null )
            throw new ServletException( I18N.get( "CfgServlet.missingparam", "BaseURL" ) );
        if ( config.services == null )
            throw new ServletException( I18N.get( "CfgServlet.missingparam", "Services" ) );
        if ( config.tomcataddress == null )
            throw new ServletException( I18N.get( "CfgServlet.missingparam", "TomcatAddress" ) );
        LOG.logInfo( "Configuration servlet started." );
    }

    /**
     * Normalises the parameters, authenticates the session for everything except login, and then
     * dispatches on the request name; the checks compare case-insensitively.
     */
    @Override
    public void service( ServletRequest request, ServletResponse response )
                            throws ServletException, IOException {

        Map<?, ?> params = request.getParameterMap();
        Map<String, String> map = new HashMap<String, String>();
        // Keys are lower-cased so lookups ignore case, and multiple values are joined with commas,
        // e.g. layer=a&layer=b gives "layer" -> "a,b". Names that differ only in case collapse
        // into one entry, and whichever is iterated last wins.
        for ( Object key : params.keySet() ) {
            map.put( key.toString().toLowerCase(), StringTools.arrayToString( (String[]) params.get( key ), ',' ) );
        }

        LOG.logDebug( "Incoming request: ", map );

        String req = map.get( "request" );
        if ( req == null ) {
            sendError( I18N.get( "General.parameternotset", "REQUEST" ), response );
            return;
        }

        try {

            // Login is the only request accepted without a session.
            if ( req.equalsIgnoreCase( "login" ) ) {
                Login login = new Login( map, response );
                // When an operation's constructor sets error, nothing more is done here; the same
                // pattern follows for every operation below.
                if ( login.error )
                    return;
                // Converts the duration from seconds to milliseconds: the default of 3600 becomes
                // 3,600,000.
                login.perform( response, users, services, config.duration * 1000, this, config );
            } else {

                String session = map.get( "session" );
                Users.User user;
                try {
                    // Three separate rejections follow: an unknown id, an expired session, and a
                    // session whose user has since left the user list.
                    Session s = sessionManager.getSessionByID( session );
                    if ( s == null ) {
                        sendError( I18N.get( "CfgServlet.sessionstatusinvalid" ), response );
                        return;
                    }
                    if ( !s.isAlive() ) {
                        sendError( I18N.get( "CfgServlet.sessiondead" ), response );
                        return;
                    }
                    // Resolved in the current in-memory map, so users removed through removeUser
                    // fail here even while their session is alive.
                    user = users.users.get( s.getUser() );
                    if ( user == null ) {
                        sendError( I18N.get( "CfgServlet.nosuchuser" ), response );
                        return;
                    }
                } catch ( SessionStatusException e ) {
                    sendError( I18N.get( "CfgServlet.sessionstatusinvalid" ), response );
                    return;
                }

                LOG.logDebug( "Working as user " + user.name );

                if ( req.equalsIgnoreCase( "getconfiguration" ) ) {
                    GetConfiguration get = new GetConfiguration( map, response );
                    if ( get.error )
                        return;
                    get.perform( response, user, services, config );
                } else if ( req.equalsIgnoreCase( "putconfiguration" ) ) {
                    PutConfiguration put = new PutConfiguration( map, response );
                    if ( put.error )
                        return;
                    put.perform( request, response, user, services, config );
                } else if ( req.equalsIgnoreCase( "createservice" ) ) {
                    CreateService create = new CreateService( map, response );
                    if ( create.error )
                        return;
                    // Perform can set error too, so the flag is checked again, and both files are
                    // written only on success.
                    create.perform( response, user, services, config );
                    if ( !create.error ) {
                        services.write( config.services );
                        users.write( config.users );
                    }
                } else if ( req.equalsIgnoreCase( "removeservice" ) ) {
                    RemoveService remove = new RemoveService( map, response );
                    if ( remove.error )
                        return;
                    remove.perform( response, services, user, config );
                    if ( !remove.error ) {
                        services.write( config.services );
                        users.write( config.users );
                    }

                } else if ( req.equalsIgnoreCase( "uploadshapefile" ) ) {
                    UploadShapefile upload = new UploadShapefile( map, response );
                    if ( upload.error )
                        return;
                    upload.perform( request, response, config );
                } else if ( req.equalsIgnoreCase( "gettables" ) ) {
                    GetTables get = new GetTables( map, response );
                    if ( get.error )
                        return;
                    get.perform( response, config );
                } else if ( req.equalsIgnoreCase( "getcolumns" ) ) {
                    GetColumns get = new GetColumns( map, response );
                    if ( get.error )
                        return;
                    get.perform( response, config );
                } else if ( req.equalsIgnoreCase( "getsrid" ) ) {
                    GetSRID get = new GetSRID( map, response );
                    if ( get.error )
                        return;
                    get.perform( response, config );
                } else if ( req.equalsIgnoreCase( "describeservice" ) ) {
                    DescribeService ds = new DescribeService( map, response );
                    if ( ds.error )
                        return;
                    ds.perform( response, services );
                } else if ( req.equalsIgnoreCase( "startservice" ) ) {
                    StartService start = new StartService( map, response );
                    if ( start.error )
                        return;
                    start.perform( response, services, config );
                } else if ( req.equalsIgnoreCase( "restartservice" ) ) {
                    RestartService restart = new RestartService( map, response );
                    if (restart.error)
                        return;
                    restart.perform( response, services, config );
                } else if ( req.equalsIgnoreCase( "getmyservices" ) ) {
                    // No parameters are parsed for this request, so there is no error check.
                    new GetMyServices().perform( response, user, services, this, config );
                } else if ( req.equalsIgnoreCase( "stopservice" ) ) {
                    StopService stop = new StopService( map, response );
                    if ( stop.error )
                        return;
                    stop.perform( response, services, config );
                } else if ( req.equalsIgnoreCase( "describeenvironment" ) ) {
                    new DescribeEnvironment().perform( response, config );
                } else if ( req.equalsIgnoreCase( "getusers" ) ) {
                    // Admin status is decided by checkAdmin, which writes the error response
                    // itself when it returns false.
                    if ( checkAdmin( response, user, config, true ) ) {
                        new GetUsers().perform( response, users );
                    }
                } else if ( req.equalsIgnoreCase( "adduser" ) ) {
                    if ( checkAdmin( response, user, config, true ) ) {
                        new AddUser( map, response ).perform( response, this, users );
                    }
                } else if ( req.equalsIgnoreCase( "removeuser" ) ) {
                    if ( checkAdmin( response, user, config, true ) ) {
                        new RemoveUser( map, response ).perform( this );
                    }
                } else if ( req.equalsIgnoreCase( "changeuser" ) ) {
                    // This request is not gated by checkAdmin here; ChangeUser receives the
                    // calling user, the config and this servlet.
                    new ChangeUser( map, response ).perform( this, response, user, config );
                } else if ( req.equalsIgnoreCase( "getservices" ) ) {
                    if ( checkAdmin( response, user, config, true ) ) {
                        new GetServices().perform( response, services );
                    }
                } else if ( req.equalsIgnoreCase( "extractlocalwfs" ) ) {
                    ExtractLocalWFS extract = new ExtractLocalWFS( map, response );
                    if ( extract.error )
                        return;
                    extract.perform( response, config, services, user );
                    if ( !extract.error ) {
                        services.write( config.services );
                        users.write( config.users );
                    }
                } else if ( req.equalsIgnoreCase( "overwritelocalwfs" ) ) {
                    OverwriteLocalWFS over = new OverwriteLocalWFS( map, response );
                    if ( over.error )
                        return;
                    // Unlike the extract requests, no services or users file is written after this
                    // operation.
                    over.perform( response, user, services, config );
                } else if ( req.equalsIgnoreCase( "extractlocalwcs" ) ) {
                    ExtractLocalWCS extract = new ExtractLocalWCS( map, response );
                    if ( extract.error )
                        return;
                    extract.perform( response, config, services, user );
                    if ( !extract.error ) {
                        services.write( config.services );
                        users.write( config.users );
                    }
                } else if ( req.equalsIgnoreCase( "overwritelocalwcs" ) ) {
                    OverwriteLocalWCS over = new OverwriteLocalWCS( map, response );
                    if ( over.error )
                        return;
                    over.perform( response, user, services, config );
                } else if ( req.equalsIgnoreCase( "runrtb" ) ) {
                    RunRTB runrtb = new RunRTB( map, response );
                    if ( runrtb.error )
                        return;
                    // Perform takes no arguments here, unlike the other operations.
                    runrtb.perform();
                } else if ( req.equalsIgnoreCase( "findservice" ) ) {
                    FindService find = new FindService( map, response );
                    if ( find.error )
                        return;
                    find.perform( response, services );
                } else {
                    sendError( I18N.get( "CfgServlet.unknownRequest", req ), response );
                }
            }
        } catch ( IOException e ) {
            // Any IOException from an operation or a file write becomes an error report; other
            // exceptions are not caught here.
            sendError( I18N.get( "CfgServlet.ioerror", e.getLocalizedMessage() ), response );
        }
    }

    /**
     * The user counts as admin only when the name exactly matches config.admin ("admin" by
     * default). On false the caller must stop, and sendError controls whether an error response is
     * written first.
     */
    public static boolean checkAdmin( ServletResponse response, Users.User user, Config config, boolean sendError )
                            throws IOException {
        if ( config.admin.equals( user.name ) ) {
            return true;
        }
        if ( sendError ) {
            sendError( I18N.get( "CfgServlet.notadmin" ), response );
        }
        return false;
    }

    /**
     * Writes a ServiceExceptionReport root with one ServiceException child that carries the
     * message.
     */
    public static void sendError( String error, ServletResponse response )
                            throws IOException {
        XMLFragment doc = new XMLFragment( new QualifiedName( "ServiceExceptionReport" ) );
        XMLTools.appendElement( doc.getRootElement(), null, "ServiceException", error );
        try {
            // The encoding is set before getWriter is called, because the writer's charset is
            // fixed once it is obtained; the 400 status applies only to HTTP responses.
            response.setCharacterEncoding( "UTF-8" );
            if ( response instanceof HttpServletResponse ) {
                ( (HttpServletResponse) response ).setStatus( HttpServletResponse.SC_BAD_REQUEST );
            }
            doc.prettyPrint( response.getWriter() );
        } catch ( TransformerException e ) {
            // A transform failure is only logged, so the client may get an empty or partial body.
            LOG.logError( "Could not transform!", e );
        }
    }

    /**
     * Mutable settings holder filled by init; fields not named by any init parameter keep the
     * defaults below.
     */
    public static class Config {
        public File users;
        public File services;
        public File template;

        /**
         * Name of the single user that checkAdmin accepts.
         */
        public String admin = "admin";
        public String tomcataddress;
        public String tomcatuser = "tomcat";
        public String tomcatpassword = "tomcat";
        /**
         * Session lifetime in seconds, multiplied by 1000 before it is passed to Login.
         */
        public int duration = 3600;
        public File baseURL;

        /**
         * Classpath defaults; getResource returns null if a resource is absent. The styles and
         * featureinfo templates have no init parameter that overrides them.
         */
        public URL wmsTemplate = this.getClass().getResource( "/de/mellezo/deejump/owsconfig/wmstemplate.xml" );
        public URL wfsTemplate = this.getClass().getResource( "/de/mellezo/deejump/owsconfig/wfstemplate.xml" );
        public URL wcsTemplate = this.getClass().getResource( "/de/mellezo/deejump/owsconfig/wcstemplate.xml" );
        public URL stylesTemplate = this.getClass().getResource( "/de/mellezo/deejump/owsconfig/styles.xml" );
        public URL featureinfo2htmlTemplate = this.getClass().getResource(
                                                                           "/de/mellezo/deejump/owsconfig/featureinfo2html.xsl" );
        public URL featureinfo2gmlTemplate = this.getClass().getResource(
                                                                          "/de/mellezo/deejump/owsconfig/featureinfo2gml.xsl" );

        /**
         * Remain null unless the matching init parameters are given.
         */
        public String postgisaddress;
        public String postgisuser;
        public String postgispassword;
        public String oracleaddress;
        public String oracleuser;
        public String oraclepassword;
    }

    /**
     * Synchronized on the servlet, so the reload, change and write sequence does not interleave
     * with the other user-maintenance methods.
     */
    public synchronized void addUser( String user, String pass, boolean canAddRemove, List<String> services )
                            throws IOException {
        users = new Users( config.users ); // get newest data!
        // Put replaces any existing entry with the same name instead of rejecting the duplicate.
        users.users.put( user, new Users.User( user, pass, canAddRemove, services ) );
        users.write( config.users );
    }

    /**
     * A null pass, canAddRemove or services argument leaves that field unchanged; an unknown user
     * name writes an error response and leaves the file untouched.
     */
    public synchronized void updateUser( ServletResponse response, String user, String pass, Boolean canAddRemove,
                                         List<String> services )
                            throws IOException {
        users = new Users( config.users ); // get newest data!
        Users.User u = users.users.get( user );
        if ( u == null ) {
            sendError( I18N.get( "CfgServlet.nosuchuser" ), response );
            return;
        }
        if ( pass != null ) {
            // Only the MD5 hash produced by MD5Hasher is stored in the user entry.
            u.pass = MD5Hasher.getMD5( pass );
        }
        if ( canAddRemove != null ) {
            u.canAddRemove = canAddRemove;
        }
        if ( services != null ) {
            u.services = services;
        }
        // Persists the freshly reloaded list together with the changes made to this user.
        updateUsers();
    }

    /**
     * Writes the current in-memory list without reloading it, so it replaces any file changes made
     * since the last load.
     */
    public synchronized void updateUsers()
                            throws IOException {
        users.write( config.users );
    }

    public synchronized void removeUser( String user )
                            throws IOException {
        // Removing a name that is not present changes nothing, but the file is still rewritten.
        users = new Users( config.users ); // get newest data!
        users.users.remove( user );
        users.write( config.users );
    }
}
