/*
 * Callbacks around clearing a datasource's pool; the before-hook returns a boolean.
 */
package quararix.connectionpool;

public interface IConnectionPoolListener {
	public boolean beforeClearPool(String datasourceId);
	public void afterClearPool(String datasourceId);
}
