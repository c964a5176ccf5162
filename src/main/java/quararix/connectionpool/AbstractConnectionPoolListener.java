/*
 * No-op listener base: beforeClearPool returns true, and afterClearPool does nothing.
 */
package quararix.connectionpool;

public abstract class AbstractConnectionPoolListener implements
		IConnectionPoolListener {

	public boolean beforeClearPool(String theId) {
		return true;
	}

	public void afterClearPool(String theId) {
		
	}

}
