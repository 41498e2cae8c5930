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

	@Test
	public void learnedPrefixComesFromTheJar() throws Exception {
		File jar = tmp.newFile("pack.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		String[] names = { "seed/MirrorFile.class", "seed/UpdateLines.class" };
		for (int i = 0; i < names.length; i++) {
			out.putNextEntry(new ZipEntry(names[i]));
			InputStream in = getClass().getClassLoader().getResourceAsStream(names[i]);
			in.transferTo(out);
			in.close();
		}
		out.close();
		JarClassLoader loader = new JarClassLoader();
		loader.learn("seed.Mirror");
		loader.addJar(jar);
		assertSame(loader, loader.loadClass("seed.MirrorFile").getClassLoader());
		assertSame(Main.class.getClassLoader(), loader.loadClass("seed.UpdateLines").getClassLoader());
	}
}
