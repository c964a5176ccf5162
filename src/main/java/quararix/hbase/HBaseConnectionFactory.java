/*
 * Builds an HBase connection from the configuration supplied by HBaseConfigFactory. After each
 * failed attempt it retries with a newly created configuration, and it turns final failure into an
 * unchecked exception.
 */
package quararix.hbase;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.log4j.Logger;

public class HBaseConnectionFactory {
    private static final Logger LOG = Logger.getLogger(HBaseConnectionFactory.class);
    private static final int RETRY_COUNT = 3;

    private HBaseConnectionFactory() {

    }

    /**
     * 创建HBase连接
     *
     * @return HConnection
     */
    public static HConnection getHConnection() {
        Configuration config = HBaseConfigFactory.getHBaseConfig();
        HConnection conn = null;
        IOException ex = null;
        int i = 0;
        // Because i starts at 0 and the test is <=, up to four attempts run (i = 0 to 3). i
        // advances only on failure and success breaks out, so only the second and later failures
        // are logged.
        while (i <= RETRY_COUNT) {
            try {
                conn = HConnectionManager.createConnection(config);
                break;
            } catch (IOException e) {
                ex = e;
                // 重新创建HBaseConfig
                config = HBaseConfigFactory.createHBaseConfig(true);
                if (i > 0) {
                    LOG.error("Create HConnection error, retry " + i + " times still fail", e);
                }
                i++;
            }
        }

        if (conn == null) {
            throw new RuntimeException(ex);
        }

        return conn;
    }
}
