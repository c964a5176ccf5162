package quararix;

/**
 * 升级生命周期事件监听器
 *
 */
public interface IUpgradeLifeCycleListener
{
    /**
     * UpgradeLifeCycleProcessor calls these in the order listeners were registered.
     */
    void beforeUpgrade();  // 系统升级前
    void afterUpgrade();    // 系统升级后
}
