/*
 * Adapts a PrintWriter to the JspWriter type so JSP-style output lands in that writer; every
 * print, println and write call is forwarded at once and nothing is buffered here.
 */
package quararix.fake;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspWriter;

class FakeJspWriter extends JspWriter
{
	private PrintWriter writer;

	FakeJspWriter(PrintWriter writer)
	{
		// The 4096 size and the false autoFlush only set what the inherited getters report.
		super(4096, false);
		this.writer = writer;
	}

	/**
	 * No-op: text already handed to the PrintWriter cannot be taken back from here.
	 */
	public void clear() throws IOException
	{
	}

	public void clearBuffer() throws IOException
	{
	}

	/**
	 * Closes the supplied PrintWriter, so its owner cannot write to it afterwards.
	 */
	public void close() throws IOException
	{
		this.writer.close();
	}

	public void flush() throws IOException
	{
		this.writer.flush();
	}

	/**
	 * Zero matches having no buffer of its own.
	 */
	public int getRemaining()
	{
		return 0;
	}

	/**
	 * PrintWriter.println ends the line with the platform line separator.
	 */
	public void newLine() throws IOException
	{
		this.writer.println();
	}

	public void print(boolean b) throws IOException
	{
		this.writer.print(b);
	}

	public void print(char c) throws IOException
	{
		this.writer.print(c);
	}

	public void print(int i) throws IOException
	{
		this.writer.print(i);
	}

	public void print(long l) throws IOException
	{
		this.writer.print(l);
	}

	public void print(float f) throws IOException
	{
		this.writer.print(f);
	}

	public void print(double d) throws IOException
	{
		this.writer.print(d);
	}

	public void print(char[] s) throws IOException
	{
		this.writer.print(s);
	}

	public void print(String s) throws IOException
	{
		this.writer.print(s);
	}

	public void print(Object obj) throws IOException
	{
		this.writer.print(obj);
	}

	public void println() throws IOException
	{
		this.writer.println();
	}

	public void println(boolean x) throws IOException
	{
		this.writer.println(x);
	}

	public void println(char x) throws IOException
	{
		this.writer.println(x);
	}

	public void println(int x) throws IOException
	{
		this.writer.println(x);
	}

	public void println(long x) throws IOException
	{
		this.writer.println(x);
	}

	public void println(float x) throws IOException
	{
		this.writer.println(x);
	}

	public void println(double x) throws IOException
	{
		this.writer.println(x);
	}

	public void println(char[] x) throws IOException
	{
		this.writer.println(x);
	}

	public void println(String x) throws IOException
	{
		this.writer.println(x);
	}

	public void println(Object x) throws IOException
	{
		this.writer.println(x);
	}

	/**
	 * The other write methods inherited from Writer route through this one. PrintWriter swallows
	 * I/O errors and reports them only through checkError, so these methods do not throw them.
	 */
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		this.writer.write(cbuf, off, len);
	}

}
