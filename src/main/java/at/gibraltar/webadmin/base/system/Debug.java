package at.gibraltar.webadmin.base.system;

import java.io.PrintWriter;

/**
 * Outputs debug information to the console.
 */
public class Debug {
	/**
	 * A debug flag which says, that the user wants to debug the program.
	 */
	private static final boolean DEBUG = false;

	/**
	 * A static handle to the internal PrintWriter.
	 */
	private static PrintWriter out = new PrintWriter(System.out, true);

	/**
	 * Outputs the given text to the console using a newline at the end of the
	 * text.
	 * 
	 * @param text
	 *            the text, you want in the console
	 */
	public static void println(String text) {
		// DEBUG is a constant false, so print and println never write. The writer from
		// getPrintWriter still writes to System.out.
		if (DEBUG)
			out.println(text);
	}

	/**
	 * Outputs the given text to the console without a newline at the end of the
	 * text.
	 * 
	 * @param text
	 *            the text, you want in the console
	 */
	public static void print(String text) {
		if (DEBUG)
			out.print(text);
	}

	/**
	 * @return the printwriter for this class
	 */
	public static PrintWriter getPrintWriter() {
		return out;
	}
}
