/*
 * Drives Main through its command-line entry on a temporary home folder with nothing listening at
 * main.url. The tests check the "Critical error" window and its details button, the proxy dialog's
 * checks and how it saves to seed.setup, splash sizing, and how a failed sound is recorded. The
 * start, press and write helpers are shared by the package's other tests.
 */
package seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Start the loader as the command line does and wait for its thread. */
	static Main start(String... pArgs) throws Exception {
		Main.main(pArgs);
		Main main = (Main) Main.getSeed();
		// Joins every live thread named "Seed" for at most 60 seconds each, so the assertions see
		// the state it left; with no such thread the loop does nothing.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ("Seed".equals(t.getName()))
				t.join(60000);
		return main;
	}

	/** Press a button through its own listeners. */
	static void press(Button pButton) {
		// The event goes straight to the button, so its listeners run on the calling thread and
		// the frame need not be shown.
		pButton.dispatchEvent(new ActionEvent(pButton, ActionEvent.ACTION_PERFORMED, pButton.getActionCommand()));
	}

	static void write(File pFile, String pText) throws Exception {
		FileOutputStream out = new FileOutputStream(pFile);
		out.write(pText.getBytes("ISO-8859-1"));
		out.close();
	}

	/** Start the loader on the temporary home with no service behind main.url. */
	Main startWithoutService() throws Exception {
		// Port 0 takes a free port, and closing the socket again leaves nothing listening there,
		// so connections to the URL written below are refused.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		write(new File(tmp.getRoot(), "seed.setup"), "main.url=http://127.0.0.1:" + port + "/go/on.Seed\n");
		return start("home", tmp.getRoot().getPath());
	}

	@After
	public void noProxy() {
		// The proxy test makes the loader set these system properties; removing them keeps a saved
		// proxy from reaching later tests.
		System.getProperties().remove("http.proxyHost");
		System.getProperties().remove("http.proxyPort");
	}

	@Test
	public void noServiceShowsCriticalError() throws Exception {
		Main main = startWithoutService();
		assertEquals("Critical error", main.frame.getTitle());
		assertTrue(main.tracerText.getText().contains("*** No connection to the service"));
		press(main.details);
		String text = main.tracerText.getText();
		assertTrue(text.contains("java.net.ConnectException"));
		assertFalse(main.details.isEnabled());
		press(main.details);
		assertEquals(text, main.tracerText.getText());
		main.frame.dispose();
	}

	@Test
	public void proxySettingsAreCheckedSavedAndUsed() throws Exception {
		Main main = startWithoutService();
		File saved = new File(tmp.getRoot(), "seed.setup");
		press(main.proxy);
		ProxyDialog d = main.proxyDialog;
		assertTrue(d.window.isVisible());
		d.host.setText("p");
		d.port.setText("3128");
		press(d.ok);
		// Port 3128 passes, so after the short host "p" the help holds only the host message.
		assertEquals("Host name too short.\n", d.help.getText());
		d.host.setText("proxy.test");
		// Each bad port must leave a message starting "Port number invalid"; help is cleared first
		// so one pass cannot satisfy the next.
		String[] bad = { "0", "70000" };
		for (int i = 0; i < bad.length; i++) {
			d.help.setText("");
			d.port.setText(bad[i]);
			press(d.ok);
			assertTrue(d.help.getText().startsWith("Port number invalid"));
		}
		// Failed checks must leave the host key out of seed.setup.
		assertNull(StartTest.load(saved).getProperty(ProxyDialog.hostKey));
		d.port.setText("3128");
		press(d.ok);
		assertFalse(d.window.isVisible());
		assertEquals("proxy.test", StartTest.load(saved).getProperty(ProxyDialog.hostKey));
		main.frame.dispose();

		// A fresh start on the same home must turn the saved proxy into http.proxyHost and
		// http.proxyPort; pressing no afterwards removes both keys from the file.
		main = start("home", tmp.getRoot().getPath());
		assertEquals("proxy.test", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		press(main.proxy);
		press(main.proxyDialog.no);
		Properties p = StartTest.load(saved);
		assertNull(p.getProperty(ProxyDialog.hostKey));
		assertNull(p.getProperty(ProxyDialog.portKey));
		main.frame.dispose();
	}

	@Test
	public void splashShowsTheHomeImageAndRepacks() throws Exception {
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File(tmp.getRoot(), "splash.jpg"));
		Main main = startWithoutService();
		Splash splash = main.getSplash();
		assertNull(splash.img);
		// The image is loaded only once splash.xs is set and update runs again; with 300 the
		// splash width becomes 304, that value plus 4.
		main.setup.put("splash.xs", "300");
		splash.update();
		assertNotNull(splash.img);
		assertEquals(304, splash.getSize().width);
		main.frame.dispose();
	}

	@Test
	public void playProblemIsKept() throws Exception {
		File noSound = tmp.newFile("no.wav");
		write(noSound, "no sound");
		Main.play(noSound.getPath());
		// The text file is not audio, so play records the problem for getPlayProblem instead of
		// throwing it.
		assertNotNull(Main.getPlayProblem());
	}
}
