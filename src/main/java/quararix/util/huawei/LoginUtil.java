package quararix.util.huawei;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * Kerberos login with a keytab for Hadoop-based data sources: a JAAS entry for the clients that
 * read one by name (such as ZooKeeper's "Client"), and the Hadoop login of the process.
 */
public final class LoginUtil {
    private static final Logger LOG = Logger.getLogger(LoginUtil.class);

    private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    private LoginUtil() {
    }

    /**
     * Makes the JAAS entry contextName log principal in from the keytab with Krb5LoginModule. A
     * later call for the same entry replaces it; every other entry is answered by the
     * configuration installed before the first call.
     */
    public static synchronized void setJaasConf(String contextName, String principal, String keytabPath) {
        javax.security.auth.login.Configuration current = null;
        try {
            current = javax.security.auth.login.Configuration.getConfiguration();
        } catch (SecurityException e) {
            // no configuration installed or readable yet
            LOG.debug(e.getMessage(), e);
        }
        KeytabJaasConfiguration keytabConf;
        if (current instanceof KeytabJaasConfiguration) {
            keytabConf = (KeytabJaasConfiguration) current;
        } else {
            keytabConf = new KeytabJaasConfiguration(current);
            javax.security.auth.login.Configuration.setConfiguration(keytabConf);
        }
        keytabConf.put(contextName, principal, keytabPath);
    }

    /**
     * Sets the system property that names the ZooKeeper server principal, such as
     * "zookeeper.server.principal".
     */
    public static void setZookeeperServerPrincipal(String key, String value) {
        System.setProperty(key, value);
    }

    /**
     * Points Kerberos at krb5ConfPath (when given), hands conf to Hadoop and logs principal in
     * from the keytab as the process's login user.
     */
    public static synchronized void login(String principal, String keytabPath, String krb5ConfPath, Configuration conf) throws IOException {
        if (krb5ConfPath != null && krb5ConfPath.trim().length() > 0) {
            System.setProperty("java.security.krb5.conf", krb5ConfPath);
        }
        UserGroupInformation.setConfiguration(conf);
        UserGroupInformation.loginUserFromKeytab(principal, keytabPath);
        LOG.info("Kerberos login succeeded: " + UserGroupInformation.getLoginUser());
    }

    private static class KeytabJaasConfiguration extends javax.security.auth.login.Configuration {
        private final Map<String, AppConfigurationEntry[]> entries = new ConcurrentHashMap<String, AppConfigurationEntry[]>();
        private final javax.security.auth.login.Configuration previous;

        KeytabJaasConfiguration(javax.security.auth.login.Configuration previous) {
            this.previous = previous;
        }

        void put(String contextName, String principal, String keytabPath) {
            Map<String, String> options = new HashMap<String, String>();
            options.put("useKeyTab", "true");
            options.put("keyTab", keytabPath);
            options.put("principal", principal);
            options.put("storeKey", "true");
            options.put("useTicketCache", "false");
            options.put("doNotPrompt", "true");
            options.put("refreshKrb5Config", "true");
            entries.put(contextName, new AppConfigurationEntry[] {
                    new AppConfigurationEntry(KRB5_LOGIN_MODULE, LoginModuleControlFlag.REQUIRED, options) });
        }

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            AppConfigurationEntry[] own = entries.get(name);
            if (own != null) {
                return own.clone();
            }
            return previous == null ? null : previous.getAppConfigurationEntry(name);
        }

        @Override
        public void refresh() {
            if (previous != null) {
                previous.refresh();
            }
        }
    }
}
