/*
 * Starts an in-process Kerberos KDC with MiniKdc, creates a principal with a keytab, and passes
 * both to QuararixHuawei.init with the JAAS section name "Client". It then expects the Hadoop
 * login user to come from that keytab, a ZooKeeper server principal property to be set, and a JAAS
 * login under "Client" to succeed as that principal.
 */
package quararix.util.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuararixHuaweiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initLogsThePrincipalInFromItsKeytab() throws Exception {
		MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), tmp.newFolder("kdc"));
		kdc.start();
		try {
			File keytab = new File(tmp.getRoot(), "user.keytab");
			// createPrincipal writes the principal's keys into the keytab file that init then
			// reads.
			kdc.createPrincipal(keytab, "hiveuser");
			String principal = "hiveuser@" + kdc.getRealm();

			QuararixHuawei.init("Client", principal, keytab.getPath(), kdc.getKrb5conf().getPath());

			assertEquals(principal, UserGroupInformation.getLoginUser().getUserName());
			assertTrue(UserGroupInformation.isLoginKeytabBased());
			assertEquals("zookeeper/hadoop", System.getProperty("zookeeper.server.principal"));
			// This login works only if init installed a JAAS configuration that has a "Client"
			// section.
			LoginContext client = new LoginContext("Client");
			client.login();
			Subject subject = client.getSubject();
			assertEquals(principal, subject.getPrincipals().iterator().next().getName());
		} finally {
			// The KDC is stopped in finally so that it shuts down even when an assertion fails.
			kdc.stop();
		}
	}
}
