package seed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UpdateLines extends Hashtable {

  /**
   * Appends the lines from index skip on, each ending in a newline. A skip past the end appends
   * nothing.
   */
  public void appendTo( StringBuffer sb, String section, int skip) {
		Vector lines = (Vector) get(section);
		if(lines == null) return;
		int count = lines.size();
    for(int i = skip; i < count; i++) {
		  sb.append(lines.elementAt(i));
		  sb.append('\n');
    }
  }

  /** Get a line from a section.
   */
  public String getLine( String section, int idx) {
		Vector lines = (Vector) get(section);
		if(lines == null) return null;
		// Null for an unknown section or an index outside 0 to size-1.
		if(idx >= lines.size() || idx < 0) return null;
    return (String) lines.elementAt(idx);
  }

  /** Print all sections with numbered lines.
   */
  public void list( PrintStream ps) {
		// Sections print in Hashtable order, not file order.
		Enumeration iter = keys();
		while(iter.hasMoreElements()) {
			Object key = iter.nextElement();
			ps.println("--- " + key + " ---");
			Vector lines = (Vector) get(key);
			int count = lines.size();
      for(int i = 0; i < count; i++) {
        ps.println("" + i + " " + lines.elementAt(i));
      }
    }
  }

  /** Read update file usually with sections.
   */
	public void read( InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String inSectionName = null; // if != null then line is raw text.
		Vector lines = null;
		String eline = null;
		while(true) {
			String line = reader.readLine();
			if(line == null) break;

			// move to section end, or gather the lines.
			if(inSectionName != null) {
			  // The end tag may appear anywhere in the untrimmed line, and that whole line is
			  // dropped. Lines inside a section are kept raw, even ones starting with '<'.
			  int idx = line.indexOf(eline);
				if(idx == -1) lines.addElement(line);
				else inSectionName = null;
				continue;
			}

			// if found start of section, prepare to gather lines.
			String tline = line.trim();
			// Lines outside sections are ignored. Text after '>' on a start line is discarded.
			if(tline.length() != 0 && tline.charAt(0) == '<') {
				int idx = tline.indexOf('>');
				if(idx == -1) throw new RuntimeException("bad format:" + tline);
				inSectionName = tline.substring(1, idx);
				eline = "</" + inSectionName + ">";
				lines = new Vector();
				// A later section with the same name replaces the earlier one. Without an end tag,
				// all remaining lines belong to it.
				put( inSectionName, lines);
			}
		}
	}

}
