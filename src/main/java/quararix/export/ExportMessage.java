/*
 * Names the export steps; toString returns the text the helper for this enum class holds under the
 * constant's name.
 */
package quararix.export;

import quararix.util.MessageHelper;

public enum ExportMessage
{
	EXECUTE_REPORT, GET_GRID_DATA, ADD_TO_FILE, MERGE_REGION, DOWNLOAD_FILE;

	private final static MessageHelper HELPER = MessageHelper.getInstance(ExportMessage.class);

	public String toString()
	{
		return HELPER.getMessage(name());
	}
}
