/*
 * Packs two compiled classes from the test classpath into a jar, then checks which loader defines
 * each class. A JarClassLoader defines a class under a learned prefix itself, while a class
 * outside the prefix still comes from the parent even though the jar holds it.
 */
package seed;

import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarClassLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Pack class files of the classpath into a jar, as a code pack. */
	static void pack(File pJar, String... pNames) throws Exception {
		JarOutputStream out = new JarOutputStream(new FileOutputStream(pJar));
		for (int i = 0; i < pNames.length; i++) {
			out.putNextEntry(new ZipEntry(pNames[i]));
			// Each name is a resource path with slashes and ".class", so the jar entry is a byte
			// copy of the compiled class.
			InputStream in = JarClassLoaderTest.class.getClassLoader().getResourceAsStream(pNames[i]);
			in.transferTo(out);
			in.close();
		}
		out.close();
	}

	@Test
	public void learnedPrefixComesFromTheJar() throws Exception {
		File jar = tmp.newFile("pack.jar");
		pack(jar, "seed/MirrorFile.class", "seed/UpdateLines.class");
		JarClassLoader loader = new JarClassLoader();
		loader.learn("seed.Mirror");
		loader.addJar(jar);
		assertSame(loader, loader.loadClass("seed.MirrorFile").getClassLoader());
		// "seed.UpdateLines" does not start with "seed.Mirror", so the loader delegates to its
		// parent, the loader of JarClassLoader and of Main here.
		assertSame(Main.class.getClassLoader(), loader.loadClass("seed.UpdateLines").getClassLoader());
	}
}
