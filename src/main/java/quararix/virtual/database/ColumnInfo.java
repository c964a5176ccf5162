package quararix.virtual.database;

/**
 * One column of a recorded result set: its java.sql.Types type, its name, and for NUMERIC and
 * DECIMAL columns its scale and precision.
 */
public class ColumnInfo
{
	private int type;
	
	private String name;
	
	private int scale;
	
	private int precision;
	
	public ColumnInfo(int type, String name)
	{
		this.type = type;
		this.name = name;
	}
	
	public int getType()
	{
		return type;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getScale()
	{
		return scale;
	}
	
	public void setScale(int scale)
	{
		this.scale = scale;
	}
	
	public int getPrecision()
	{
		return precision;
	}
	
	public void setPrecision(int precision)
	{
		this.precision = precision;
	}
}
