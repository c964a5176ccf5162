/*
 * Base for post-upgrade tasks: subclasses perform doUpgrade and report their new version. Tasks
 * sort by date string first. Ties are broken by the order number that the shared moduleOrders map
 * gives each task class's package.
 */
package quararix.composite.postupgrade;

import java.util.Map;

import quararix.CommonConfiguration;
import quararix.util.StringUtil;

public abstract class PostTask implements Comparable<PostTask>
{
    private static Map<String, Integer> moduleOrders;

    public abstract boolean doUpgrade();
    public abstract String getNewVersion();
    public String getProperty(String key) {
    	return StringUtil.getLanguageValue(key, CommonConfiguration.getInstance().getLocale());
    }
    
    /**
     * Default shared by tasks that don't override it, so such tasks are ordered by module alone.
     */
    public String getDate() {
        return "2019-07-01 00:00:00";
    }

    public String getTaskName() {
        return getClass().getName();
    }

    public static Map<String, Integer> getModuleOrders() {
        return moduleOrders;
    }

    public static void setModuleOrders(Map<String, Integer> moduleOrders) {
        PostTask.moduleOrders = moduleOrders;
    }

    @Override
    public final int compareTo(PostTask o) {
        // Fixed-width year-first date strings compare lexically in time order.
        int r = getDate().compareTo(o.getDate());
        if(r != 0)
            return r;
    	String n1 = getTaskName();
    	// Drops the simple class name to get the package, for example "a.b.Task" becomes "a.b".
    	n1 = n1.substring(0, n1.lastIndexOf('.'));
    	String n2 = o.getTaskName();
    	n2 = n2.substring(0, n2.lastIndexOf('.'));
    	// Requires setModuleOrders to have been called with entries for both packages. A missing
    	// entry makes the unboxing throw.
    	return moduleOrders.get(n1) - moduleOrders.get(n2);
    }
}
