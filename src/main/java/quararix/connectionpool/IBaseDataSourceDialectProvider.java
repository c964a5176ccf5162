/*
 * Declares one check that takes a DBType and a URL and returns a boolean verdict.
 */
package quararix.connectionpool;

import quararix.util.DBType;

public interface IBaseDataSourceDialectProvider {
    public boolean checkConnectionParaSafety(DBType dBType, String url);
}
