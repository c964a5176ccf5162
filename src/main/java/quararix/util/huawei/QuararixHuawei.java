/*
 * Command-line probe that logs in to Kerberos with a keytab and opens a Hive JDBC connection. From
 * the database metadata it logs the schemas, then the tables and views of the default schema. main
 * owns the connection and closes it in a finally block. getHuaweiConnection runs the Hadoop login
 * in init before it loads the driver and connects.
 */
package quararix.util.huawei;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public final class QuararixHuawei {
    private QuararixHuawei() {
    }

    public static void main(String[] args) throws Exception {
        Connection conn = null;
        try {
            conn = getHuaweiConnection();
            DatabaseMetaData metaData = conn.getMetaData();
            ResultSet schemas = metaData.getSchemas();
            printResult(schemas);
            // Asks for the current catalog, the schema pattern "default", the table-name pattern
            // "%" for all names, and only the TABLE and VIEW types.
            ResultSet tables = metaData.getTables(conn.getCatalog(), "default", "%", new String[] { "TABLE", "VIEW" });
            printResult(tables);
        } finally {
            if (conn != null) conn.close();
        }
    }

    public static void printResult(ResultSet rs) throws SQLException {
        // Reads the result set to its end and logs each column value of each row, counted from 1,
        // as its own info entry.
        while (rs.next()) {
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            for (int i = 1; i <= columnCount; i++) {
                Logger.getLogger(QuararixHuawei.class).info(rs.getString(i) + "\t");
            }
        }
    }

    /**
     * Huawei方式
     * @return Connection
     * @throws Exception 与Kerberos有关的东西
     */
    private static Connection getHuaweiConnection() throws Exception {
        String keyTabFile = "D:/huawei/hiveuser/user.keytab";
        String krb5ConfFile = "D:/huawei/hiveuser/krb5.conf";
        init("client", "hiveuser", keyTabFile, krb5ConfFile);
        Logger.getLogger(QuararixHuawei.class).info("sssssssssssssss");
        String url = "jdbc:hive2://192.168.4.145:24002,192.168.4.146:24002,192.168.4.147:24002;serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=hiveserver2;sasl.qop=auth-conf;auth=KERBEROS;principal=hive/hadoop.hadoop.com@HADOOP.COM";
        String driver = "org.apache.hive.jdbc.HiveDriver";
        // Loading the driver class registers it with DriverManager, so the hive2 URL can be
        // resolved.
        Class.forName(driver);
        // username, pwd随意填或者维持历史习惯都可以，因为真正访问时会用到krb5.conf和user.keytab文件的
        return DriverManager.getConnection(url, "hiveuser", new String());
    }

    public static void init(String contextName, String username, String userKeyTabPath, String krb5ConfPath) throws Exception {
        // Kerberos authentication and authorization are set on the configuration passed to the
        // login. The JAAS context and the ZooKeeper principal are set before the login call.
        Configuration conf = new Configuration();
        conf.set("hadoop.security.authentication", "kerberos");
        conf.set("hadoop.security.authorization", "true");
        LoginUtil.setJaasConf(contextName, username, userKeyTabPath);
        LoginUtil.setZookeeperServerPrincipal("zookeeper.server.principal", "zookeeper/hadoop");
        LoginUtil.login(username, userKeyTabPath, krb5ConfPath, conf);
    }
}
