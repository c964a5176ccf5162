/*
 * Hook that ExportStatus calls, once it has been set, when an export is interrupted.
 */
package quararix.export;

public interface IExportCancel
{
	/**
	 * 导出中断时取消正在运行的操作
	 */
	public void cancel();
}
