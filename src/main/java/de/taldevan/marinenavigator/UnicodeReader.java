package de.taldevan.marinenavigator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text that may start with a byte-order mark: the mark is skipped and chooses the encoding
 * (UTF-8, UTF-16 BE or LE); without one the default encoding is used, UTF-8 when it is null.
 */
public class UnicodeReader extends Reader
{
	private static final int BOM_SIZE = 3;
	private final PushbackInputStream in;
	private final String defaultEncoding;
	private InputStreamReader reader = null;

	public UnicodeReader(InputStream in, String defaultEncoding)
	{
		// Pushback room of BOM_SIZE lets every byte read ahead go back when it is not part of a
		// mark.
		this.in = new PushbackInputStream(in, BOM_SIZE);
		this.defaultEncoding = defaultEncoding != null ? defaultEncoding : "UTF-8";
	}

	/**
	 * Reads ahead for the mark on first use, so the constructor does no I/O.
	 */
	private void init() throws IOException
	{
		if (reader != null)
			return;
		byte[] bom = new byte[BOM_SIZE];
		int n = 0;
		// read may return fewer bytes than asked, so the loop goes on until three bytes are in or
		// read returns 0 or -1.
		for (int count; n < BOM_SIZE && (count = in.read(bom, n, BOM_SIZE - n)) > 0;)
			n += count;
		String encoding = defaultEncoding;
		int skip = 0;
		// & 0xFF makes the signed bytes compare with the unsigned mark values; the n checks keep
		// short streams from matching stale zeros.
		if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			encoding = "UTF-8";
			skip = 3;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
			encoding = "UTF-16BE";
			skip = 2;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
			encoding = "UTF-16LE";
			skip = 2;
		}
		// Bytes after the mark, or all of them without one, go back for the reader; e.g. FE FF 41
		// gives skip 2 and one byte unread.
		if (n > skip)
			in.unread(bom, skip, n - skip);
		// The default encoding is used only when no mark matched.
		reader = new InputStreamReader(in, encoding);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		init();
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException
	{
		// Before the first read no reader exists yet, so the pushback stream is closed directly.
		if (reader != null)
			reader.close();
		else
			in.close();
	}
}
