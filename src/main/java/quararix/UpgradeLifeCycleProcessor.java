/*
 * Keeps one process-wide list of upgrade listeners and sends the before-upgrade and after-upgrade
 * events to them in the order they were added. Callers register with addListener and then call
 * beforeUpgrade and afterUpgrade around the upgrade. A listener added twice is called twice.
 */
package quararix;

import java.util.ArrayList;
import java.util.List;

/**
 * 升级生命周期事件处理器
 * 
 *
 */
public final class UpgradeLifeCycleProcessor
{
    private static UpgradeLifeCycleProcessor instance = new UpgradeLifeCycleProcessor();
    
    public static UpgradeLifeCycleProcessor getInstance(){
        return instance;
    }
    
    private UpgradeLifeCycleProcessor(){
    }
    
    private List<IUpgradeLifeCycleListener> listeners = new ArrayList<IUpgradeLifeCycleListener>();
    public void addListener(IUpgradeLifeCycleListener listener){
        listeners.add(listener);
    }
    
    public void beforeUpgrade(){
        for(IUpgradeLifeCycleListener listener: listeners)
        {
            // An exception from a listener stops the loop, so the listeners after it are not
            // notified.
            listener.beforeUpgrade();
        }
    }
    
    public void afterUpgrade(){
        for(IUpgradeLifeCycleListener listener: listeners)
        {
            listener.afterUpgrade();
        }
    }
}
