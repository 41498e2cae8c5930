package seed;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Loads classes from the downloaded code packs.
 * Learned packages come from the packs first, other classes from the parent first.
 */
public class JarClassLoader extends ClassLoader {
	Vector jars = new Vector();
	Vector learned = new Vector();

	public JarClassLoader() {
		super(JarClassLoader.class.getClassLoader());
	}

	/**
	 * @param pJar code pack searched after the ones added before
	 */
	public void addJar(File pJar) {
		jars.addElement(pJar);
	}

	/**
	 * @param pPrefix class name prefix, such as seed.upd., loaded from the packs first
	 */
	public void learn(String pPrefix) {
		learned.addElement(pPrefix);
	}

	/**
	 * Learned prefixes are defined from the packs without asking the parent, and a learned class
	 * missing from every pack falls back to the parent. All other names go to the parent first and
	 * reach findClass only when the parent fails.
	 */
	protected synchronized Class loadClass(String pName, boolean pResolve) throws ClassNotFoundException {
		Class c = findLoadedClass(pName);
		for (int i = 0; c == null && i < learned.size(); i++)
			if (pName.startsWith((String) learned.elementAt(i)))
				c = findJarClass(pName);
		if (c == null)
			return super.loadClass(pName, pResolve);
		if (pResolve)
			resolveClass(c);
		return c;
	}

	protected Class findClass(String pName) throws ClassNotFoundException {
		Class c = findJarClass(pName);
		if (c == null)
			throw new ClassNotFoundException(pName);
		return c;
	}

	private Class findJarClass(String pName) throws ClassNotFoundException {
		// For example, seed.upd.First is looked up as the entry seed/upd/First.class.
		String entry = pName.replace('.', '/') + ".class";
		try {
			for (int i = 0; i < jars.size(); i++) {
				// The first pack holding the entry wins, so the order of addJar calls decides
				// which copy is used.
				byte[] data = Zip.load((File) jars.elementAt(i), entry);
				if (data != null)
					return defineClass(pName, data, 0, data.length);
			}
		} catch (IOException e) {
			// An unreadable pack ends the search rather than letting the next pack be tried.
			throw new ClassNotFoundException(pName, e);
		}
		return null;
	}
}
