package de.taldevan.marinenavigator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes BSB/KAP files: header lines, 0x1A, the bit depth byte, each row as its row number and
 * run-length bytes ending in 0, then the table of row offsets and the table's own offset.
 */
final class Kap {
	static final int DEPTH = 4;
	/**
	 * Index 0 is unused; the 0xFF alpha of the others makes them equal to Bitmap.getPixel of
	 * decoded tiles.
	 */
	static final int[] PALETTE = { 0, 0xFF0A2C78, 0xFFE8D890, 0xFF40A040, 0xFFFFFFFF };

	static String palette() {
		StringBuilder sb = new StringBuilder("IFM/" + DEPTH + "\r\n");
		for (int i = 1; i < PALETTE.length; i++) {
			int c = PALETTE[i];
			// Only the RGB bytes are written; alpha is not part of the header.
			sb.append(String.format("RGB/%d,%d,%d,%d\r\n", i, (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF));
		}
		return sb.toString();
	}

	/** A Mercator chart header with REF points at its four corners. */
	static String mercatorHeader(String name, int w, int h, double north, double west, double south, double east) {
		return "BSB/NA=" + name + ",NU=1,RA=" + w + "," + h + ",DU=254\r\n"
				+ "KNP/SC=50000,GD=WGS84,PR=MERCATOR,PP=0,PI=0,SP=0,SK=0.0,TA=90,UN=METERS,SD=0\r\n"
				+ "CED/SE=1,RE=1,ED=01/01/2020\r\n"
				+ "REF/1,0,0," + north + "," + west + "\r\n"
				+ "REF/2," + w + ",0," + north + "," + east + "\r\n"
				+ "REF/3," + w + "," + h + "," + south + "," + east + "\r\n"
				+ "REF/4,0," + h + "," + south + "," + west + "\r\n"
				+ palette();
	}

	/**
	 * A 300 x 400 chart of a non-Mercator projection with lon = 10 + 0.001 x, lat = 54.2 - 0.0005 y,
	 * given by REF points at its corners and, if asked, by its polynomial coefficients too.
	 */
	static String polynomialHeader(String name, boolean withCoefficients) {
		return "BSB/NA=" + name + ",NU=2,RA=300,400\r\nKNP/SC=25000,PR=POLYCONIC,SK=0.0,UN=METERS\r\n"
				+ "REF/1,0,0,54.2,10.0\r\nREF/2,300,0,54.2,10.3\r\nREF/3,300,400,54.0,10.3\r\nREF/4,0,400,54.0,10.0\r\n"
				+ (withCoefficients ? "WPX/1,-10000,1000,0\r\nWPY/1,108400,0,-2000\r\nPWX/1,10,0.001,0\r\nPWY/1,54.2,0,-0.0005\r\n" : "")
				+ palette();
	}

	/** The default picture: bands of palette colours 1..3 that cross the tile borders. */
	static int color(int x, int y) {
		// Bands change every 50 pixels across and 70 down, so they cross the 240 x 320 tile
		// borders.
		return 1 + (x / 50 + y / 70) % 3;
	}

	/** A 300 x 400 Mercator chart of the default picture. */
	static byte[] chart(String name, double north, double west, double south, double east) throws IOException {
		return build(mercatorHeader(name, 300, 400, north, west, south, east), 300, 400);
	}

	/** The same at 54.0..54.2 N, 10.0..10.3 E. */
	static byte[] chart(String name) throws IOException {
		return chart(name, 54.2, 10.0, 54.0, 10.3);
	}

	static byte[] build(String header, int w, int h) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ISO-8859-1 writes one byte per header character.
		out.write(header.getBytes(StandardCharsets.ISO_8859_1));
		out.write(0x1A);
		out.write(DEPTH);
		// Bit 7 is the continuation flag, so a depth of 4 puts the colour in bits 3 to 6 and
		// leaves 3 bits for the run: shift 3, firstMask 7.
		int shift = 7 - DEPTH;
		int[] offsets = new int[h];
		for (int y = 0; y < h; y++) {
			offsets[y] = out.size();
			// Row numbers are 1-based and may use all 7 bits of the first byte.
			writeNumber(out, y + 1, 0, 0x7F);
			for (int x = 0; x < w;) {
				int c = color(x, y);
				int run = 1;
				while (x + run < w && color(x + run, y) == c) {
					run++;
				}
				// The run is stored less one; e.g. 50 pixels of colour 1 give 49 > 7, written as
				// 0x88, then 0x31.
				writeNumber(out, run - 1, c << shift, (1 << shift) - 1);
				x += run;
			}
			// A 0 byte ends the row.
			out.write(0);
		}
		// Offsets count from the file start; the table follows the last row and ends with its own
		// offset.
		int table = out.size();
		DataOutputStream dos = new DataOutputStream(out);
		for (int offset : offsets) {
			// DataOutputStream writes big-endian ints.
			dos.writeInt(offset);
		}
		dos.writeInt(table);
		return out.toByteArray();
	}

	/** Big-endian groups of 7 bits, 0x80 on all but the last; the first holds at most firstMask. */
	private static void writeNumber(ByteArrayOutputStream out, int value, int bits, int firstMask) {
		// Values that fit in the first byte get no continuation flag.
		if (value <= firstMask) {
			out.write(bits | value);
			return;
		}
		java.util.ArrayDeque<Integer> tail = new java.util.ArrayDeque<>();
		// push adds at the front, so the lowest 7 bits end up last when the deque is iterated.
		tail.push(value & 0x7F);
		value >>= 7;
		// Each group but the last carries 0x80 to say more follows.
		while (value > firstMask) {
			tail.push(0x80 | (value & 0x7F));
			value >>= 7;
		}
		// The first byte holds the highest bits together with the caller's bits and the flag.
		out.write(0x80 | bits | value);
		for (int b : tail) {
			out.write(b);
		}
	}
}
