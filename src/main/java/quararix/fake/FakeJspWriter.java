package quararix.fake;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspWriter;

/**
 * JspWriter that hands all output straight to a PrintWriter. The declared 4096-character buffer is
 * never filled, so the clear methods do nothing and getRemaining reports 0.
 */
class FakeJspWriter extends JspWriter
{
	private PrintWriter writer;

	FakeJspWriter(PrintWriter writer)
	{
		// autoFlush false is only declared here; every write reaches the writer at once.
		super(4096, false);
		this.writer = writer;
	}

	/**
	 * Output has already gone to the writer, so there is nothing to discard.
	 */
	public void clear() throws IOException
	{
	}

	public void clearBuffer() throws IOException
	{
	}

	/**
	 * Closing this also closes the wrapped writer.
	 */
	public void close() throws IOException
	{
		this.writer.close();
	}

	public void flush() throws IOException
	{
		this.writer.flush();
	}

	public int getRemaining()
	{
		return 0;
	}

	public void newLine() throws IOException
	{
		this.writer.println();
	}

	/**
	 * PrintWriter does not throw IOException. Write errors are recorded for its checkError instead
	 * of being raised here.
	 */
	public void print(boolean arg0) throws IOException
	{
		this.writer.print(arg0);
	}

	public void print(char arg0) throws IOException
	{
		this.writer.print(arg0);
	}

	public void print(int arg0) throws IOException
	{
		this.writer.print(arg0);
	}

	public void print(long arg0) throws IOException
	{
		this.writer.print(arg0);
	}

	public void print(float arg0) throws IOException
	{
		this.writer.print(arg0);
	}

	public void print(double arg0) throws IOException
	{
		this.writer.print(arg0);
	}

	public void print(char[] arg0) throws IOException
	{
		this.writer.print(arg0);
	}

	public void print(String arg0) throws IOException
	{
		this.writer.print(arg0);
	}

	public void print(Object arg0) throws IOException
	{
		this.writer.print(arg0);
	}

	public void println() throws IOException
	{
		this.writer.println();
	}

	public void println(boolean arg0) throws IOException
	{
		this.writer.println(arg0);
	}

	public void println(char arg0) throws IOException
	{
		this.writer.println(arg0);
	}

	public void println(int arg0) throws IOException
	{
		this.writer.println(arg0);
	}

	public void println(long arg0) throws IOException
	{
		this.writer.println(arg0);
	}

	public void println(float arg0) throws IOException
	{
		this.writer.println(arg0);
	}

	public void println(double arg0) throws IOException
	{
		this.writer.println(arg0);
	}

	public void println(char[] arg0) throws IOException
	{
		this.writer.println(arg0);
	}

	public void println(String arg0) throws IOException
	{
		this.writer.println(arg0);
	}

	public void println(Object arg0) throws IOException
	{
		this.writer.println(arg0);
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		this.writer.write(cbuf, off, len);
	}

}
