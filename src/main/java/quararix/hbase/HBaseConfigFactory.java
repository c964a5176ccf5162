package quararix.hbase;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

/**
 * Keeps the HBase client configuration, read from HBase's own configuration files on the class
 * path (hbase-default.xml, hbase-site.xml).
 */
public class HBaseConfigFactory {
    private static Configuration config;

    private HBaseConfigFactory() {

    }

    /**
     * Returns the kept configuration, reading it on the first call.
     *
     * @return Configuration
     */
    public static Configuration getHBaseConfig() {
        return createHBaseConfig(false);
    }

    /**
     * Reads the configuration files afresh when recreate is true or none is kept yet, and keeps
     * the result.
     *
     * @param recreate whether to read the configuration again
     * @return Configuration
     */
    public static synchronized Configuration createHBaseConfig(boolean recreate) {
        if (recreate || config == null) {
            config = HBaseConfiguration.create();
        }
        return config;
    }
}
