package de.mellezo.deejump.owsconfig.data;

import java.io.Serializable;

/**
 * The parameters of a raster tree builder run (and of the database index tool run after it). Serializable, since
 * the plug-in sends them to the configuration servlet.
 */
public class RTBParams implements Serializable {

    /**
     * Plug-in and servlet exchange this class serialized, so both must hold it with the same
     * serialVersionUID.
     */
    private static final long serialVersionUID = -2418932771905427723L;

    public String outDir = "";

    public String baseName = "";

    public String rootDir = "";

    public String outputFormat = "png";

    public String srs = "EPSG:4326";

    public String worldFileType = "center";

    public String interpolation = "Nearest Neighbor";

    public boolean subDirs;

    public int maxTileSize = 500;

    public int noOfLevel = 1;

    public int bitDepth = 16;

    public double quality = 0.95;

    /**
     * if true, the tool's output goes to a log file instead of the caller
     */
    public boolean redirect;

    /**
     * the parameters of the index tool, null if the tiles are not indexed in a database
     */
    public DBParams dbparams;

    /**
     * The parameters of the database index tool.
     */
    public static class DBParams implements Serializable {

        /**
         * Serialized as part of RTBParams, so the same versioning rule applies here.
         */
        private static final long serialVersionUID = 5146622306405839522L;

        public String url;

        public String user;

        public String password;

        public String table;

        /**
         * the directory of the tiles to index
         */
        public String dir;

        public boolean redirect;
    }
}
