package quararix.virtual.database;

/**
 * One parameter of a recorded prepared statement: its 1-based index and its value. The recorder
 * keeps the value as it was set; a restored value is the text VirtualDatabaseUtil wrote for it.
 */
public class ParameterInfo
{
	private int index;
	
	private Object value;
	
	public ParameterInfo()
	{
	}
	
	public ParameterInfo(int index, Object value)
	{
		this.index = index;
		this.value = value;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public Object getValue()
	{
		return value;
	}
	
	public void setValue(Object value)
	{
		this.value = value;
	}
}
