package quararix.repository;

/**
 * Stand-in for the host BI server's repository (DAO) module, which the library reaches only by
 * name. The connection pool loads JDBC drivers through its class loader and asks it to commit
 * pending repository work before it hands out a connection. The host's DAO session is not here,
 * so there is never pending work to commit.
 */
public class DAOModule {

	private static final DAOModule INSTANCE = new DAOModule();

	public static DAOModule getInstance() {
		return INSTANCE;
	}

	/** The class loader the host loads drivers with: here the one that loaded the host. */
	public static ClassLoader getClassLoader() {
		return DAOModule.class.getClassLoader();
	}

	/** Commits the host's pending repository work; without a DAO session there is none. */
	public void doCommit() {
	}

}
