package seed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip helpers. Each method opens its own ZipFile and closes it before returning.
 */
public class Zip {

  /** Check if this file is a zip file.
   * Would throw
   * exception on any problem.
   */
  public static void check( File file) throws Exception {

    // Opening is the whole check. The constructor throws if the file is not a readable zip.
    ZipFile zip= null;
    try {
      zip = new ZipFile(file);
    } finally {
      if(zip != null) try { zip.close(); } catch(IOException ign) {}
    }
  }

  /** Extract all entries of the zip file into the directory.
   */
  public static void extract( File file, File dir) throws IOException {

    ZipFile zip = new ZipFile(file);
    makeDirs(dir);
    try {
      Enumeration iter;

      // get all directories and generate them but before!
      iter = zip.entries();
      while(iter.hasMoreElements()) {
        ZipEntry ze = (ZipEntry) iter.nextElement();
        if(!ze.isDirectory()) continue;
        String name = ze.getName().replace('/', File.separatorChar);
        // "lib/" becomes "lib".
        if(name.endsWith(File.separator)) name = name.substring(0, name.length() - 1);
        makeDirs(entryFile(dir, name));
      }

      // extract all files.
      iter = zip.entries();
      while(iter.hasMoreElements()) {
        ZipEntry ze = (ZipEntry) iter.nextElement();
        if(ze.isDirectory()) continue;
        // Each entry is read fully into memory, sized by its recorded length.
        byte[] data = loadBytes( zip.getInputStream(ze), (int) ze.getSize());
        File target = entryFile(dir, ze.getName());
        makeDirs(target.getParentFile());
        OutputStream os = new FileOutputStream(target);
        os.write(data);
        os.close();
      }
    } finally {
      zip.close();
    }
  }

  /** Resolve an entry name below the directory; error if it lies outside.
   */
  private static File entryFile( File dir, String name) throws IOException {
    // Canonical paths resolve "..", so a name like "../x" ends up outside and is rejected.
    File target = new File(dir, name);
    String base = dir.getCanonicalPath();
    String path = target.getCanonicalPath();
    // The trailing separator keeps base "/opt/app" from accepting "/opt/app2/x".
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    if(!path.equals(base) && !path.startsWith(prefix))
      throw new IOException("entry outside of " + dir + ": " + name);
    return target;
  }

	/** Read one file from the zip archive.
	 * Return null if no such file.
	 */
	public static InputStream getStream( File fz, String name) {
		ZipFile zip= null;
		InputStream result = null;
		InputStream is = null;
		try {
			zip = new ZipFile(fz);
			ZipEntry ze = zip.getEntry( name);
			// A missing entry gives null. Any IOException also leaves result null, so callers
			// cannot tell the two apart.
			if(ze == null) return null;

	    long len = ze.getSize();
	    is = zip.getInputStream(ze);
      byte[] data = loadBytes( is, (int) len);
			result = new ByteArrayInputStream(data);

		} catch (IOException ignore) {
    } finally {
      if(is != null) try { is.close(); } catch(IOException ign) {}
      if(zip != null) try { zip.close(); } catch(IOException ign) {}
    }
		return result;
	}

	/** Read one file from the zip archive.
	 * Return null if no such file.
	 */
	public static byte[] load( File fz, String name) throws IOException {
		ZipFile zip= new ZipFile(fz);
    try {
			ZipEntry ze = zip.getEntry( name);
			// Unlike getStream, I/O errors propagate here and only a missing entry gives null.
			if(ze == null) return null;

      return loadBytes( zip.getInputStream(ze), (int) ze.getSize());
    } finally {
      zip.close();
    }
	}

	/** Read len bytes from the stream.
	 * Used internally to read the raw data.
	 */
	public static byte[] loadBytes( InputStream is, int len) throws IOException {
		// allocate the output and read.
		byte[] ret= new byte[len];
		int offset= 0, last= 0;
		// read may return fewer bytes than asked for, so it loops until len bytes have arrived.
		while(len != 0 && last != -1) {
			last= is.read( ret, offset, len);
			offset+= last;
			len-= last;
		}
		return ret;
	}

  /** Create directory. Error if fail.
   */
	public static void makeDirs(File dir) throws IOException {
    if(dir.exists()) return;
    // If mkdirs fails, create the parent chain recursively and try once more. A path with no
    // parent fails at once.
    if(dir.mkdirs()) return;

    String parent = dir.getParent();
    if(parent == null) throw new IOException("no parent of " + dir);
    makeDirs(new File(parent));

    if(dir.mkdirs()) return;
    throw new IOException("fail to create:" + dir);
  }

}
