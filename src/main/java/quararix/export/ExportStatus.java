/*
 * Tracks one export's progress, message and interrupted flag, and lets an interrupt cancel the
 * running work through a registered JDBC statement and cancel hook. Those two are transient, so a
 * serialized copy keeps only the flag, progress and message.
 */
package quararix.export;

import java.io.Serializable;
import java.sql.Statement;

import quararix.redis.IDirectSave;

public class ExportStatus implements IDirectSave, Serializable
{
	private boolean interrupted;

	private double progress;

	private String message;

	/**
	 * 不参与序列化；中断时用于取消正在运行的语句和导出操作
	 */
	private transient Statement stat;

	private transient IExportCancel cubeCancel;

	public boolean isInterrupted()
	{
		return interrupted;
	}

	/**
	 * Cancelling happens only when true is set, so a statement or hook registered later is not
	 * cancelled. Errors from the first cancel are swallowed, so the second still runs.
	 */
	public void setInterrupted(boolean interrupted)
	{
		this.interrupted = interrupted;
		if(interrupted && stat != null)
		{
			try
			{
				stat.cancel();
			}
			catch(Exception ex)
			{

			}
		}

		if(interrupted && cubeCancel != null)
		{
			try
			{
				cubeCancel.cancel();
			}
			catch(Exception ex)
			{

			}
		}
	}

	public double getProgress()
	{
		return progress;
	}

	public void setProgress(double progress)
	{
		this.progress = progress;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setRunningStat(Statement stat)
	{
		this.stat = stat;
	}

	public void setExportCancel(IExportCancel cubeCancel)
	{
		this.cubeCancel = cubeCancel;
	}

}
