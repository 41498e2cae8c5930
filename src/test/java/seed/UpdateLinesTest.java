/*
 * Checks that UpdateLines keeps the lines between <name> and </name> for each section, and that it
 * gives null for an unknown section or an index out of range. It also checks that an unclosed tag
 * is rejected.
 */
package seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class UpdateLinesTest {

	static UpdateLines read(String pText) throws Exception {
		UpdateLines lines = new UpdateLines();
		lines.read(new ByteArrayInputStream(pText.getBytes("ISO-8859-1")));
		return lines;
	}

	@Test
	public void readsSections() throws Exception {
		// Section a holds "l1", "" and "l2" and b holds "m1"; the indented tag still opens b, and
		// lines outside tags are dropped.
		UpdateLines lines = read("outside\n\n<a>\nl1\n\nl2\n</a>\nbetween\n  <b>\nm1\n</b>\n");
		assertEquals(2, lines.size());
		assertEquals("l1", lines.getLine("a", 0));
		assertEquals("", lines.getLine("a", 1));
		assertEquals("m1", lines.getLine("b", 0));
		assertNull(lines.getLine("a", 3));
		assertNull(lines.getLine("a", -1));
		assertNull(lines.getLine("c", 0));
		StringBuffer sb = new StringBuffer();
		// From index 1, a gives "" and "l2", each followed by a newline.
		lines.appendTo(sb, "a", 1);
		assertEquals("\nl2\n", sb.toString());
	}

	@Test
	public void tagWithoutEndIsBadFormat() throws Exception {
		try {
			read("<a\nl1\n");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("bad format"));
		}
	}
}
