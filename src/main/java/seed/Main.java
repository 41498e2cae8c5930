/*
 * Downloads and loads an application's code, then hands control to it. main parses the arguments
 * and runs this object on a thread in a FatalGroup. init builds the status window and loads the
 * local setup. It then reads a server descriptor that supplies the download, login and web URLs,
 * extra setup lines and the mirrored file list. start fetches the starter jar when needed, adds it
 * to the class loader and creates the MainStarter, which run then executes. Any failure goes
 * through fatalError, which sets stopped and turns the window into an error view.
 */
package seed;

import com.ms.win32.Winmm;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import sun.net.www.http.HttpClient;

/**
 * <p>Title: Small Seed Loader </p>
 * <p>Description: Simple code auto-updater</p>
 * @version 1.61
 */
public class Main implements Runnable, SeedLoader, ActionListener {
	private static final String DETAILS_ACTION = "detail";
	private static final String PROXY_ACTION = "proxy";
	public final static String version = "1.61";
	/**
	 * Buffer size for copy and the unit sizeString divides by.
	 */
	final static int BLOCK = 1024;
	public final static String setupName = "seed.setup";

	/**
	 * Set once in main to the single Main instance; getSeed returns null before that.
	 */
	static SeedLoader seed;
	public static boolean local = false;
	public static boolean noload = false;

	public static SeedLoader getSeed() {
		return seed;
	}

	public static void main(String args[]) {
		Main main; seed = main = new Main();
		// Unknown arguments are ignored, and "home" takes the following argument only when one
		// exists; for example home dir local sets homePath to dir and local to true.
		for (int i = 0, j = args.length; i < j; i++) {
			String s = args[i];
			if ("home".equals(s)) {
				if (i + 1 < j)
					main.homePath = args[++i];
			} else if ("local".equals(s)) {
				System.out.println("local connection");
				local = true;
			} else if ("noload".equals(s)) {
				System.out.println("not loading pack");
				noload = true;
			}
		}
		FatalGroup g = new FatalGroup();
		// The loader thread joins the FatalGroup, so its uncaught exceptions, and those of threads
		// it creates that inherit its group, reach the fatal dialog.
		Thread t = new Thread(g, main, "Seed");
		t.start();
		System.out.println("main done");
	}

	public void run() {
		// fatalError inside init or start records the failure and returns normally, so stopped is
		// checked after each call rather than relying on an exception.
		try {
			init();
			if (stopped)
				return;
			start();
		} catch (Throwable tt) {
			fatalError("Initialization failed", tt);
			return;
		}
		if (stopped) {
			// Passing the stored cause keeps it available to the Details button.
			fatalError("Initialization stopped", fatal);
			return;
		}
		starter.run();
	}

	/**
	 * Starts true and is cleared only at the end of a successful init; fatalError sets it again.
	 */
	boolean stopped = true;
	Throwable fatal;

	/**
	 *
	 * @param pName independent class name
	 * @return loaded class
	 * @throws ClassNotFoundException if the class cannot be located
	 */
	public Class loadClass(String pName) throws ClassNotFoundException {
		return loader.loadClass(pName);
	}

	Frame frame; // parent window
	TextArea tracerText; // debug info
	Label label; // status line
	ProgressBar bar;
	Panel bottom;

	Splash splash;
	Button details;
	Button proxy;
	ProxyDialog proxyDialog;

	private URL loadUrl , loadCodeUrl;
	private URL loginUrl;
	private URL httpUrl;
	String bootPath;
	String homePath;
	/**
	 * Holds the local setup file's entries plus the server's setup lines, home, code and
	 * display.xs/ys; saveSetup writes it back.
	 */
	Properties setup = new Properties();
	UpdateLines lines = new UpdateLines();
	String codeFolder = "code/";
	/**
	 * Maps entry + ".date" to the mirror date of the code file last downloaded, kept in the update
	 * file inside the code folder.
	 */
	Properties codeDates = new Properties();
	Hashtable files = new Hashtable();
	JarClassLoader loader = new JarClassLoader();
	MainStarter starter;

	public Properties getSetup() {
		return setup;
	}

	/**
	 * Writes setup to bootPath with the class name as header; any failure is silently ignored.
	 */
	public synchronized void saveSetup() {
		File f = new File(bootPath);
		try {
			OutputStream out = new FileOutputStream(f);
			setup.save(out, getClass().getName());
			out.close();
		} catch (Exception e) { /* forget it */
		}
	}

	public Frame getFrame() {
		return frame;
	}

	private void fatalError(String pError) {
		fatalError(pError, null);
	}

	/**
	 * Needs the frame and bottom panel built by init. The status panel is replaced by a button
	 * row: Show details only when a cause is given, Proxy Settings always.
	 */
	public void fatalError(String pError, Throwable pCause) {
		stopped = true;
		fatal = pCause;
		frame.setTitle("Critical error");
		error(pError);
		frame.remove(bottom);
		Panel p = new Panel(new FlowLayout(FlowLayout.CENTER));
		details = new Button("Show details");
		details.setActionCommand(DETAILS_ACTION);
		details.addActionListener(this);
		if (fatal != null)
			p.add(details);
		proxy = new Button("Proxy Settings...");
		proxy.setActionCommand(PROXY_ACTION);
		proxy.addActionListener(this);
		p.add(proxy);
		frame.add(p, BorderLayout.SOUTH);
		frame.pack();
		frame.show();
	}

	public void actionPerformed(ActionEvent pEvent) {
		Object o = pEvent.getSource();
		String cmd = pEvent.getActionCommand();
		if (DETAILS_ACTION.equals(cmd)) {
			if (fatal == null)
				return;
			// try full details
			StringWriter writer = new StringWriter();
			PrintWriter printer = new PrintWriter(writer);
			fatal.printStackTrace(printer);
			printer.close();
			tracerText.append(writer.toString());
			// Clearing the cause makes later Details clicks return early, so the trace is appended
			// once.
			fatal = null; // no more details?
			details.setEnabled(false);
			if (o instanceof Button)
				((Button) o).setEnabled(false);
		} else if (PROXY_ACTION.equals(cmd)) {
			if (proxyDialog == null)
				proxyDialog = new ProxyDialog(this);
			proxyDialog.show();
		}
	}

	public void init() {
		frame = new Frame("Small Loader " + version);
		frame.setBackground(Color.white);
		frame.addWindowListener(new WindowExiter());
		tracerText = new TextArea("Initialize...\n", 10, 48, TextArea.SCROLLBARS_VERTICAL_ONLY);
		tracerText.setEditable(false);
		frame.add(tracerText, BorderLayout.CENTER);
		label = new Label("Intialize loader...", Label.CENTER);
		bar = new ProgressBar();
		bottom = new Panel(new BorderLayout());
		bottom.add(label, BorderLayout.WEST);
		bottom.add(bar, BorderLayout.CENTER);
		frame.add(bottom, BorderLayout.SOUTH);

		// Home comes from the command line, else a system property, else the working directory.
		if (homePath == null) {
			homePath = System.getProperty("com.andnow.home");
			if (homePath == null)
				homePath = System.getProperty("user.dir");
		}
		bootPath = homePath + File.separator + setupName;
		File f = new File(bootPath);
		// A local setup file wins; otherwise the bundled default is loaded and saved so later
		// starts read the local copy.
		try {
			// load local boot setup
			if (f.exists()) {
				InputStream in = new FileInputStream(f);
				setup.load(in);
				in.close();
			} else {
				InputStream in = this.getClass().getResourceAsStream(setupName);
				setup.load(in);
				in.close();
				saveSetup();
			}
		} catch (Exception e) {
			fatalError("Cannot locate " + setupName, e);
			return;
		}
		// set default properties
		Enumeration en = setup.keys();
		// Setup keys prefixed "System." become system properties without the prefix, e.g.
		// System.http.proxyHost sets http.proxyHost; at least two characters must follow the
		// prefix.
		Hashtable props = System.getProperties();
		while (en.hasMoreElements()) {
			String key = (String)en.nextElement();
			if (key.startsWith("System.") && key.length() > 8)
				props.put(key.substring(7), setup.getProperty(key));
		}
		try {
			// Runs after the copy above, so the reset sees the properties just set; a failure is
			// only logged.
			HttpClient.resetProperties();
			System.out.println("proxy enabled");
		} catch (Exception e) {
			System.err.println("cannot reset proxy:" + e);
		}
		setup.put("home", homePath);
		setup.put("code", homePath + File.separator + "code");

		Toolkit t = Toolkit.getDefaultToolkit();
		splash = new Splash(setup);
		frame.add(splash, BorderLayout.WEST);
		String icon = setup.getProperty("icon.img", "icon.gif");
		String iconFile = homePath + File.separator + icon;
		f = new File(iconFile);
		Image img = null;
		if (f.exists()) {
			img = t.getImage(iconFile);
			frame.setIconImage(img);
		} else
			try {
				URL u = ClassLoader.getSystemResource(icon);
				if (u != null) {
					img = t.getImage(u);
					if (img != null)
						frame.setIconImage(img);
				}
			} catch (Exception e) {
				System.out.println("Couldn't load icon from start.jar, because: " + e.getMessage());
			}
		frame.pack();
		Dimension ds = frame.getSize();
		Dimension us = t.getScreenSize(); // display size
		setup.put("display.xs", String.valueOf(us.width));
		setup.put("display.ys", String.valueOf(us.height));
		frame.setLocation((us.width - ds.width) / 2, 100);
		frame.show();
		try {
			String url = setup.getProperty("main.url", "http://www.loader.example/go/on.Seed");
			url += "?lt=" + System.currentTimeMillis();
			try {
				URL u = new URL(url);
				status(CONNECT);
				InputStream in = u.openConnection().getInputStream();
				lines.read(in);
				in.close();
			} catch (Exception e) {
				fatalError("No connection to the service", e);
				return;
			}
			// The descriptor must provide download, login and http lines; only the first value of
			// each is used, and a missing one ends init with stopped still true.
			String download = lines.getLine("download", 0);
			if (download == null) {
				fatalError("download server not found");
				return;
			}
			loadUrl = new URL(download);
			// The trailing "code/" lets new URL(loadCodeUrl, entry) resolve to
			// download/code/entry.
			loadCodeUrl = new URL(download + "/" + codeFolder);
			String login = lines.getLine("login", 0);
			if (login == null) {
				fatalError("login server not found");
				return;
			}
			loginUrl = new URL(login);
			String http = lines.getLine("http", 0);
			if (http == null) {
				fatalError("web server not found");
				return;
			}
			httpUrl = new URL(http);
			// Either section may be absent: setSetup then does nothing and setFiles just empties
			// the map. A malformed number in dates throws and ends in "cannot load seed".
			Vector v = (Vector)lines.get("setup");
			setSetup(v);
			v = (Vector)lines.get("dates");
			setFiles(v);
		} catch (Exception e) {
			fatalError("cannot load seed", e);
			return;
		}
		saveSetup();
		stopped = false;
	}

	public URL getLoginUrl() {
		return loginUrl;
	}

	public URL getHttpUrl() {
		return httpUrl;
	}

	public UpdateLines getLines() {
		return lines;
	}

	/**
	 * Each line is trimmed and split at its first space, so "pack upd2" sets pack to upd2 and a
	 * value may contain spaces; lines without a space are logged and skipped.
	 */
	void setSetup(Vector pData) {
		if (pData == null)
			return;
		int max = pData.size();
		for (int i = 0; i < max; i++) {
			String s = ((String)pData.elementAt(i)).trim();
			int j = s.indexOf(' ');
			if (j == -1)
				error("format error:" + s);
			else
				setup.put(s.substring(0, j), s.substring(j + 1));
		}
	}

	/**
	 * Rebuilds files from scratch; a later line with the same name replaces the earlier one.
	 */
	void setFiles(Vector pData) throws Exception {
		files.clear();
		if (pData == null)
			return;
		int max = pData.size();
		for (int i = 0; i < max; i++) {
			MirrorFile mf = new MirrorFile((String)pData.elementAt(i));
			files.put(mf.getName(), mf);
		}
	}

	public Splash getSplash() {
		return splash;
	}

	void start() throws Exception {
		if (stopped)
			throw new Exception("cannot start: init fails");
		status("Starting");
		boolean load = false;
		String folder = setup.getProperty("code");
		try {
			File dir = new File(folder);
			// A missing code folder, or a missing update file in it, forces the starter pack to
			// download.
			if (dir.exists()) {
				File props = new File(dir, updatefile);
				if (props.exists()) {
					FileInputStream fi = new FileInputStream(props);
					codeDates.load(fi);
					fi.close();
				} else
					load = true;
			} else {
				dir.mkdirs();
				load = true;
			}
		} catch (Exception e) {
			fatalError("cannot read update information", e);
			return;
		}
		String first = setup.getProperty("pack", "upd");
		try {
			String path = setup.getProperty("starter.path", "seed.upd.");
		  // In local mode no package path is passed, so updateCode skips loader.learn.
		  if (local)
        updateCode(first, null, load);
		  else
        updateCode(first, path, load);
			String sClass = setup.getProperty("starter", path + "First");
			// The starter class must implement MainStarter and have a public no-argument
			// constructor; setSeed is called before update.
			starter = (MainStarter) loader.loadClass(sClass).newInstance();
			starter.setSeed(this);
			starter.update();
		} catch (Exception e) {
			fatalError("First loader failed", e);
			return;
		}
	}

	/**
	 * Returns -1 for null or unparsable text; updateCode treats that as a reason to reload.
	 */
	private long getLong(String pValue) {
		long val = -1;
		try {
			val = Long.parseLong(pValue);
		} catch (NumberFormatException e) {
			trace("invalid number:" + pValue);
		}
		return val;
	}

	/**
	 * Returns whether the jar was downloaded; with noload it returns false and adds no jar. It
	 * reloads when asked, when no date is recorded, when the jar is missing or fails Zip.check, or
	 * when the mirror date is over 60000 ms newer: recorded 1000 and mirror 70000 differ by 69000,
	 * so it reloads.
	 */
	public boolean updateCode(String entry, String pDir, boolean load) throws Exception {
		if (noload) {
      trace("not load " + entry);
      return false;
    }
		// Descriptor names carry the code folder, so entry upd is looked up as code/upd.
		MirrorFile mf = (MirrorFile) files.get(codeFolder + entry);
		if (mf == null)
			throw new Exception("not mirrored " + entry);
		long date = mf.getDate();
		// check setup file
		String dateKey = entry + ".date";
		String sDate = codeDates.getProperty(dateKey);
		if (sDate == null)
			load = true;
		String folder = setup.getProperty("code");
		File jar = new File(folder, entry);
		if (!load)
			if (jar.exists())
				try {
					Zip.check(jar);
				} catch (Exception e) {
					trace("overload invalid code");
					load = true;
				}
			else
				load = true;
		if (!load) {
			long lc = getLong(sDate);
			if (lc == -1 || date - lc > 60000)
				load = true;
		}
		if (load) {
			status(CONNECT);
			URL source = new URL(loadCodeUrl, entry);
			URLConnection connection = source.openConnection();
			int length = mf.getLength();
			trace("load " + sizeString(length) + " " + entry);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(jar);
			copy(in, out, length);
			out.close();
			in.close();
			// The update file is rewritten after every download, so dates for earlier entries
			// survive a later failure.
			codeDates.put(dateKey, String.valueOf(date));
			// save loaded date
			File props = new File(folder, updatefile);
			OutputStream o = new FileOutputStream(props);
			codeDates.save(o, getClass().getName());
			o.close();
		}
		// call JarClassLoader
		if (pDir != null)
			loader.learn(pDir);
		else
			trace("local load:" + jar);
		// The jar is added whether or not it was downloaded, after learn when a path was given.
		loader.addJar(jar);
		status(DONE);
		return load;
	}

	/**
	 * Integer division: 2500 gives 2K, while exactly 1024 gives 1024 bytes.
	 */
	public String sizeString(int pSize) {
		if (pSize > BLOCK)
			return String.valueOf(pSize / BLOCK) + "K";
		else
			return String.valueOf(pSize) + " bytes";
	}

	/**
	 * Copies exactly pLen bytes and throws if the stream ends early. Each read asks for at most
	 * the remaining count, so for 2500 it asks for 1024, 1024, then 452.
	 */
	public void copy(InputStream pI, OutputStream pO, int pLen) throws IOException {
		byte[] buf = new byte[BLOCK];
		status(LOAD);
		int l = pLen;
		int read = -1;
		progress(0, pLen);
		for (;;) {
			if (l > BLOCK)
				read = pI.read(buf);
			else
				read = pI.read(buf, 0, l);
			if (read == -1)
				throw new IOException("unexpected end of file");
			if (read == BLOCK)
				pO.write(buf);
			else
				pO.write(buf, 0, read);
			l -= read;
			if (l == 0)
				break;
			if (l < 0) {
				error("unexpected end of file");
				break;
			}
			progress(pLen - l, pLen);
		}
		progress(0, pLen);
	}

	/**
	 * Update (load, unpack, copy) some file
	 * @param pProps property file with file information
	 * @param pDir path in property file
	 * @param pDestDir destination directory
	 * @param name name of the resource to load
	 * @param pForce force loading to target file
	 * @param pCheckExists verify that the file exists before comparing versions
	 * @return true if the file was forced loaded
	 * @throws Exception on protocol or system error
	 */
	public boolean update(Properties pProps, String pDir, File pDestDir, String name, boolean pForce, boolean pCheckExists) throws Exception {
		// Works like updateCode for any mirrored file, but also compares the recorded crc and puts
		// the new date and crc into pProps. It loads when forced, when crc or date is missing,
		// when crc differs, or when pCheckExists and the target is missing; an older mirror date
		// or a length mismatch is only traced.
		boolean load = pForce;
		String pathName = pDir == null ? name : pDir + name;
		MirrorFile mf = (MirrorFile) files.get(pathName);
		if (mf == null)
			throw new Exception("not mirrored " + pathName);
		long crc = mf.getCrc();
		long date = mf.getDate();
		// check setup file
		String crcKey = name + ".crc";
		String sCrc = pProps.getProperty(crcKey);
		if (sCrc == null)
			load = true;
		String dateKey = name + ".date";
		String sDate = pProps.getProperty(dateKey);
		if (sDate == null)
			load = true;
		if (!load && crc != getLong(sCrc))
			load = true;
		File target = new File(pDestDir, name);
		if (!load && pCheckExists && !target.exists())
			load = true;
		if (load) {
			if (sDate != null) {
				long lc = getLong(sDate);
				if (lc == -1 || date < lc)
					trace("date conflict ingored");
			}
			status(CONNECT);
			// The file comes from the download root plus pDir + name, which is also its key in
			// files.
			URL source = new URL(loadUrl, pathName);
			URLConnection connection = source.openConnection();
			int length = mf.getLength();
			trace("load " + sizeString(length) + " " + name);
			InputStream in = connection.getInputStream();
			int lc = connection.getContentLength();
			if (length != lc) {
				trace("concurent update, length differs:" + length + "<>" + lc);
				// can be error
			}
			OutputStream out = new FileOutputStream(target);
			copy(in, out, length);
			out.close();
			in.close();
			// save entry data
			pProps.put(dateKey, String.valueOf(date));
			pProps.put(crcKey, String.valueOf(crc));
			status(DONE);
		}
		return load;
	}

	private void error(String pError) {
		if (tracerText == null)
			System.out.println("*** " + pError);
		else
			tracerText.append("*** " + pError + "\n");
	}

	public void trace(String pTrace) {
		if (tracerText == null)
			System.out.println(pTrace);
		else
			tracerText.append(pTrace + "\n");
	}

	public void status(String pLine) {
		label.setText(pLine);
	}

	public void progress(int pFill, int pFull) {
		if (bar == null)
			return;
		bar.progress(pFill, pFull);
	}

	/**
	 * Holds the first failure from play; once set, play does nothing.
	 */
	private static Throwable playStopper;
	/**
	 * @return problem while playing sound if detected
	 */
	public static Throwable getPlayProblem() {
		return playStopper;
	}

	/**
	 * message to java for o/s sound
	 * @param pSound name
	 */
	public static void play(String pSound) {
		if (playStopper == null)
			try {
				// filename, no wait, no stop, asynchronous
				Winmm.PlaySound(pSound, 0 /* hinstance */, 139281);
			} catch(Throwable t) {
				playStopper = t;
			}
	}

}
