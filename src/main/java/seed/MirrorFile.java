/*
 * Parses one descriptor line of whitespace-separated fields: date, name, length and optional crc.
 * For example "1000 code/upd 2500 77" gives date 1000, name code/upd, length 2500 and crc 77.
 * Tokens after the fourth are ignored, crc stays -1 when absent, fewer than three fields only
 * prints a warning, and bad numbers throw NumberFormatException.
 */
package seed;

import java.util.StringTokenizer;

public class MirrorFile {
	static final int DATE = 0;
	static final int NAME = 1;
	static final int LENGTH = 2;
	static final int CRC = 3;
	static final int LAST = 3;

	String name;
	int length;
	long date;
	long crc = -1;

	public MirrorFile(String pSpec) {
		parse(pSpec);
	}

	public long getCrc() {
		return crc;
	}

	public long getDate() {
		return date;
	}

	public int getLength() {
		return length;
	}

	public String getName() {
		return name;
	}

	public void parse(String pSpec) {
		int i = 0;
		for (StringTokenizer t = new StringTokenizer(pSpec); t.hasMoreTokens();) {
			String s = t.nextToken();
			switch (i) {
				case DATE:
					date = Long.parseLong(s);
					break;
				case NAME:
					name = s;
					break;
				case LENGTH:
					length = Integer.parseInt(s);
					break;
				case CRC:
					crc = Long.parseLong(s);
					break;
			}
			if (++i > LAST)
				break;
		}
		if (i < LAST)
			System.out.println("*** incomplete only " + i + " field");
	}
}
