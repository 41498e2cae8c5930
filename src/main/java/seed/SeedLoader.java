package seed;

import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.util.Properties;

/**
 * Services the seed offers to the code it loads and updates.
 */
public interface SeedLoader {

	// status messages.
	public static final String CONNECT = "Connecting";
	public static final String CHECK = "Checking";
	public static final String LOAD = "Loading";
	public static final String DONE = "Ready";

	// the file names
	public static final String updatefile = "update.setup";

	/**
	 * Add application functionality to the AWT gui.
	 * @return frame for adding buttons, menus, and popup menus.
	 */
	public Frame getFrame();

	public Splash getSplash();

	/**
	 * All updated classes should be loaded through this loader.
	 */
	public Class loadClass(String className) throws ClassNotFoundException;

	public Properties getSetup();
	public URL getLoginUrl();
	public URL getHttpUrl();
	public UpdateLines getLines();

	public void status( String txt);
	public void progress( int fill, int full);

	/** after update has finished, save the setup.
	 */
	public void saveSetup();

	/** unexpected errors.
	 */
	public void fatalError( String msg, Throwable thr);
	public void trace(String msg);

	/**
	 * Implementations may throw any exception, so callers must handle Exception in general.
	 */
	public boolean updateCode( String entry, String dir, boolean load) throws Exception;

	public boolean update( Properties props, String dir, File destDir, 
          String name, boolean force, boolean checkExists) throws Exception;
}
