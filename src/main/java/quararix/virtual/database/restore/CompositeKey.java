/*
 * Combines a pool name, an SQL string and bound parameter values into one map key that is compared
 * by content rather than by identity. Hashing and equality both use a text form of the values
 * taken in index order, so lists holding the same values in any order match.
 */
package quararix.virtual.database.restore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import quararix.virtual.database.ParameterInfo;

class CompositeKey {
    private String poolName;
    private String sql;
    List<ParameterInfo> parameterInfos;

    /**
     * Sorts the caller's list in place by index, then renders the values in that order; values "b"
     * at index 2 and "a" at index 1 give "[a];[b];".
     */
    private String getparamText() {
        StringBuffer sb = new StringBuffer();
        Collections.sort(parameterInfos, new Comparator<ParameterInfo>() {
            public int compare(ParameterInfo p1, ParameterInfo p2) {
                return p1.getIndex() - p2.getIndex();
            }
        });
        for (ParameterInfo param : parameterInfos) {
            sb.append("[" + param.getValue() + "];");
        }
        return sb.toString();
    }

    CompositeKey(String poolName, String sql) {
        this(poolName, sql, new ArrayList<ParameterInfo>());
    }

    CompositeKey(String poolName, String sql, List<ParameterInfo> parameterInfos) {
        this.poolName = poolName;
        this.sql = sql;
        this.parameterInfos = parameterInfos;
    }

    /**
     * getparamText never yields null, so the identity hash is used only when the pool or SQL is
     * null.
     */
    public int hashCode() {
        if (poolName == null || sql == null || this.getparamText() == null) {
            return super.hashCode();
        } else {
            return poolName.hashCode() + sql.hashCode() + this.getparamText().hashCode();
        }
    }

    public boolean equals(Object other) {
        if (other == null || !(other instanceof CompositeKey)) {
            return false;
        }
        CompositeKey key = (CompositeKey) other;
        if (key == this) {
            return true;
        } else {
            return key.poolName.equals(poolName) && key.sql.equals(sql) && key.getparamText().equals(this.getparamText());
        }
    }

    /**
     * Parameters are left out, so keys that differ only by values print alike.
     */
    public String toString() {
        return "[" + poolName + "] " + sql;
    }
}
