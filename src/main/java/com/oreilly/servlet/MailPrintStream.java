package com.oreilly.servlet;

import java.io.OutputStream;
import java.io.PrintStream;

// Very important extension of PrintStream!
// Must not write LF without CR and must not write
// LF.LF (single period on a line).
// Handle those cases here, in the mail "print stream."

class MailPrintStream extends PrintStream {
	// Note that System.getProperty("line.separator") is not used -- these are
	// Internet end-of-line characters
	int lastChar;

	public void write(int b) {
		// A bare LF becomes CRLF, as mail lines require.
		if (b == '\n' && lastChar != '\r') {
			rawWrite('\r');
			rawWrite(b);
		}
		else if (b == '.' && lastChar == '\n') {
			rawWrite('.');
			rawWrite(b);
		}
		else if (b != '\n' && lastChar == '\r') {
			rawWrite('\n');
			rawWrite(b);
			if (b == '.')
				rawWrite('.');
		}
		else {
			rawWrite(b);
		}
		lastChar = b;
	}

	public void write(byte b[], int off, int len) {
		// Each byte goes through write(int), so lastChar carries the line state across buffer
		// boundaries.
		for (int i = 0; i < len; i++)
			write(b[off + i]);
	}

	// Write a byte straight through to the stream
	void rawWrite(int b) {
		super.write(b);
	}

	void rawPrint(String s) {
		int len = s.length();
		for (int i = 0; i < len; i++)
			rawWrite(s.charAt(i));
	}

	public MailPrintStream(OutputStream raw) {
		// Autoflush is on.
		super(raw, true);
	}
}
