/*
 * Stand-in for the update service, which cannot be had here: serves the files of a folder
 * and answers /go/on.Seed with the seed file that Main.init reads.
 * Run: java -cp target/classes seed.UpdateService PORT FOLDER
 */
package seed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateService implements HttpHandler {
	File folder;
	String base;

	UpdateService(File pFolder, String pBase) {
		folder = pFolder;
		base = pBase;
	}

	public static void main(String args[]) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	/**
	 * @param pPort port on localhost, 0 for a free one
	 * @param pFolder folder served
	 * @return the running server
	 */
	public static HttpServer start(int pPort, File pFolder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", pPort), 0);
		server.createContext("/", new UpdateService(pFolder, "http://localhost:" + server.getAddress().getPort()));
		server.start();
		return server;
	}

	public void handle(HttpExchange pExchange) throws IOException {
		String path = pExchange.getRequestURI().getPath();
		File f = new File(folder, path);
		byte[] data;
		if ("/go/on.Seed".equals(path))
			data = seed().getBytes("ISO-8859-1");
		else if (f.isFile())
			data = Files.readAllBytes(f.toPath());
		else {
			pExchange.sendResponseHeaders(404, -1);
			pExchange.close();
			return;
		}
		pExchange.sendResponseHeaders(200, data.length);
		OutputStream out = pExchange.getResponseBody();
		out.write(data);
		out.close();
	}

	/** The sections download, login, http, the folder's own go/on.Seed and dates. */
	String seed() throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append("<download>\n" + base + "\n</download>\n");
		sb.append("<login>\n" + base + "/login\n</login>\n");
		sb.append("<http>\n" + base + "/\n</http>\n");
		File own = new File(folder, "go/on.Seed");
		if (own.isFile())
			sb.append(new String(Files.readAllBytes(own.toPath()), "ISO-8859-1"));
		sb.append("<dates>\n");
		dates(folder, "", sb);
		sb.append("</dates>\n");
		return sb.toString();
	}

	/** Append "date path length crc" for each file below the folder. */
	void dates(File pDir, String pPath, StringBuffer pOut) throws IOException {
		File[] list = pDir.listFiles();
		for (int i = 0; list != null && i < list.length; i++) {
			File f = list[i];
			String name = pPath + f.getName();
			if (f.isDirectory()) {
				dates(f, name + "/", pOut);
				continue;
			}
			CRC32 crc = new CRC32();
			crc.update(Files.readAllBytes(f.toPath()));
			pOut.append(f.lastModified() + " " + name + " " + f.length() + " " + crc.getValue() + "\n");
		}
	}
}
