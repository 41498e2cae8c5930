package seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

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
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ("Seed".equals(t.getName()))
				t.join(60000);
		return main;
	}

	/** Press a button through its own listeners. */
	static void press(Button pButton) {
		pButton.dispatchEvent(new ActionEvent(pButton, ActionEvent.ACTION_PERFORMED, pButton.getActionCommand()));
	}

	static void write(File pFile, String pText) throws Exception {
		FileOutputStream out = new FileOutputStream(pFile);
		out.write(pText.getBytes("ISO-8859-1"));
		out.close();
	}

	@Test
	public void noServiceShowsCriticalError() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		File home = tmp.getRoot();
		write(new File(home, "seed.setup"), "main.url=http://127.0.0.1:" + port + "/go/on.Seed\n");
		Main main = start("home", home.getPath());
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
}
