/*
 * Builds small zips in a temporary folder to check Zip: extract recreates folders and files and
 * refuses an entry landing outside the target. It also checks that getStream and load give null
 * for an absent entry and that check rejects a file that is no zip.
 */
package seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Write a zip of the entries; a name ending in / is a folder. */
	File zip(String... pNames) throws Exception {
		File f = tmp.newFile();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (int i = 0; i < pNames.length; i++) {
			out.putNextEntry(new ZipEntry(pNames[i]));
			// Folder entries get no data; a file's content is its own name, so its length equals
			// the name's length.
			if (!pNames[i].endsWith("/"))
				out.write(pNames[i].getBytes("ISO-8859-1"));
		}
		out.close();
		return f;
	}

	@Test
	public void extractMakesFoldersAndFiles() throws Exception {
		File dir = new File(tmp.getRoot(), "out");
		// "a/b/c.txt" is 9 bytes, "d.txt" 5 and "e/f.txt" 7; e/ has no folder entry, so extract
		// must create it for f.txt.
		Zip.extract(zip("a/", "a/b/", "a/b/c.txt", "d.txt", "e/f.txt"), dir);
		assertEquals(9, new File(dir, "a/b/c.txt").length());
		assertEquals(5, new File(dir, "d.txt").length());
		assertEquals(7, new File(dir, "e/f.txt").length());
	}

	@Test
	public void extractRefusesAnEntryOutsideTheFolder() throws Exception {
		File z = zip("../x");
		try {
			Zip.extract(z, new File(tmp.getRoot(), "out"));
			fail();
		} catch (IOException e) {
			// The entry ../x would resolve to x beside out; its absence shows nothing was written
			// before the failure.
			assertFalse(new File(tmp.getRoot(), "x").exists());
		}
	}

	@Test
	public void absentEntriesAndNoZip() throws Exception {
		File z = zip("a.txt");
		assertNull(Zip.getStream(z, "b.txt"));
		assertNull(Zip.load(z, "b.txt"));
		assertEquals("a.txt", new String(Zip.load(z, "a.txt"), "ISO-8859-1"));
		File text = tmp.newFile("no.zip");
		MainTest.write(text, "no zip");
		try {
			Zip.check(text);
			fail();
		} catch (IOException e) {
		}
	}
}
