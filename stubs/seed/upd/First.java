/*
 * Stand-in for the served application's starter, which cannot be had here: it keeps the
 * splash image up to date through the SeedLoader and says that the application runs.
 * stubs/run packs it as the code pack "upd".
 */
package seed.upd;

import java.io.File;
import java.util.Properties;

import seed.MainStarter;
import seed.SeedLoader;

public class First implements MainStarter {
	SeedLoader seed;

	public void setSeed(SeedLoader pSeed) {
		seed = pSeed;
	}

	public void update() throws Exception {
		Properties setup = seed.getSetup();
		File home = new File(setup.getProperty("home"));
		if (seed.update(setup, null, home, setup.getProperty("splash.img", "splash.jpg"), false, true))
			seed.getSplash().update();
		seed.saveSetup();
	}

	public void run() {
		seed.trace("application running");
		seed.status(SeedLoader.DONE);
	}
}
