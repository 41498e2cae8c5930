/*
 * Runs the loader against a local HTTP service on a temporary folder with a code pack upd holding
 * seed.upd.First, a splash.jpg and a go/on.Seed setup section. Every start passes the home folder
 * first and expects the title and a trace ending in "application running". Tests follow what a
 * first and a repeated start download, the local and noload arguments, and the outcomes of
 * Main.update. The static flags Main.local and Main.noload are reset after each test so none leaks
 * into the next.
 */
package seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** The loader started against the stand-in update service. */
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer service;
	File home;
	Main main;

	@Before
	public void serve() throws Exception {
		File folder = tmp.newFolder("service");
		new File(folder, "code").mkdirs();
		new File(folder, "go").mkdirs();
		// The pack is a jar named just "upd" under code/, matching the code/upd file the first
		// start must write into home.
		JarClassLoaderTest.pack(new File(folder, "code/upd"), "seed/upd/First.class");
		// "no image" is not a JPEG; the tests only need the file to be downloaded and dated.
		MainTest.write(new File(folder, "splash.jpg"), "no image");
		// The service appends this file to the seed it builds, which is how splash.title reaches
		// seed.setup.
		MainTest.write(new File(folder, "go/on.Seed"), "<setup>\nsplash.title Stand-in service\n</setup>\n");
		service = UpdateService.start(0, folder);
		home = tmp.newFolder("home");
		// The port the server picked goes into main.url, so the loader reaches this service.
		MainTest.write(new File(home, "seed.setup"), "main.url=http://localhost:" + service.getAddress().getPort() + "/go/on.Seed\n");
	}

	@After
	public void stop() {
		Main.local = false;
		Main.noload = false;
		if (main != null)
			main.frame.dispose();
		service.stop(0);
	}

	Main start(String... pArgs) throws Exception {
		// Only the newest start's window stays open, and every later call reuses the same home and
		// its downloaded files.
		if (main != null)
			main.frame.dispose();
		String[] args = new String[pArgs.length + 2];
		args[0] = "home";
		args[1] = home.getPath();
		// Extra arguments follow "home" and its path, as in start("local").
		System.arraycopy(pArgs, 0, args, 2, pArgs.length);
		main = MainTest.start(args);
		assertEquals("Small Loader 1.61", main.frame.getTitle());
		assertTrue(main.tracerText.getText().endsWith("application running\n"));
		return main;
	}

	static Properties load(File pFile) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(pFile);
		p.load(in);
		in.close();
		return p;
	}

	boolean loaded(String pName) {
		// A download shows as a trace line of "load ", any text, a space and the name; (?s) lets
		// .* cross line breaks, so "load 12 upd" matches loaded("upd") while "load upd" does not.
		return main.tracerText.getText().matches("(?s).*\nload [^\n]* " + pName + "\n.*");
	}

	@Test
	public void firstStartLoadsPackAndSplash() throws Exception {
		start();
		assertTrue(Zip.load(new File(home, "code/upd"), "seed/upd/First.class") != null);
		assertNotNull(load(new File(home, "code/update.setup")).getProperty("upd.date"));
		// First must be defined by main.loader rather than the classpath loader, showing it came
		// from the downloaded pack.
		assertSame(main.loader, main.starter.getClass().getClassLoader());
		assertTrue(new File(home, "splash.jpg").exists());
		Properties setup = load(new File(home, "seed.setup"));
		assertNotNull(setup.getProperty("splash.jpg.date"));
		assertNotNull(setup.getProperty("splash.jpg.crc"));
		assertEquals("Stand-in service", setup.getProperty("splash.title"));
		assertEquals("Ready", main.label.getText());
	}

	@Test
	public void secondStartLoadsOnlyWhatIsNeeded() throws Exception {
		start();
		start();
		// Nothing changed on the service, so the second start downloads neither the pack nor the
		// splash.
		assertFalse(loaded("upd"));
		assertFalse(loaded("splash.jpg"));
		// A pack that is no zip is loaded again on the next start, and the starter again comes
		// from the new pack.
		MainTest.write(new File(home, "code/upd"), "no zip");
		start();
		assertTrue(loaded("upd"));
		assertSame(main.loader, main.starter.getClass().getClassLoader());
	}

	@Test
	public void localTakesTheStarterFromTheClasspath() throws Exception {
		start("local");
		assertTrue(loaded("upd"));
		// With local the pack is still downloaded, yet First is taken from the classpath loader.
		assertSame(Main.class.getClassLoader(), main.starter.getClass().getClassLoader());
	}

	@Test
	public void noloadLoadsNoPack() throws Exception {
		start("noload");
		assertFalse(new File(home, "code/upd").exists());
		assertSame(Main.class.getClassLoader(), main.starter.getClass().getClassLoader());
	}

	@Test
	public void updateRules() throws Exception {
		start();
		Properties setup = main.getSetup();
		// With the file matching: false,true gives false and true,true gives true; a changed crc
		// gives true even with false,false; after the file is deleted, false,false gives false and
		// false,true fetches it again and gives true.
		assertFalse(main.update(setup, null, home, "splash.jpg", false, true));
		assertTrue(main.update(setup, null, home, "splash.jpg", true, true));
		setup.put("splash.jpg.crc", "1");
		assertTrue(main.update(setup, null, home, "splash.jpg", false, false));
		new File(home, "splash.jpg").delete();
		assertFalse(main.update(setup, null, home, "splash.jpg", false, false));
		assertTrue(main.update(setup, null, home, "splash.jpg", false, true));
		assertTrue(new File(home, "splash.jpg").exists());
		try {
			// A folder prefix naming something the service does not mirror fails with the prefix
			// and name joined in the message.
			main.update(setup, "docs/", home, "splash.jpg", false, true);
			fail();
		} catch (Exception e) {
			assertEquals("not mirrored docs/splash.jpg", e.getMessage());
		}
		// the service sends fewer bytes than the seed names: nothing is recorded
		MainTest.write(new File(tmp.getRoot(), "service/splash.jpg"), "short");
		// A crc of 1 makes the file differ from the seed's record, so the next call downloads it
		// and meets the short body.
		setup.put("splash.jpg.crc", "1");
		try {
			main.update(setup, null, home, "splash.jpg", false, false);
			fail();
		} catch (IOException e) {
			assertEquals("1", setup.getProperty("splash.jpg.crc"));
		}
	}
}
