/*
 * Checks that an uncaught exception in a FatalGroup thread opens one displayable "Fatal error"
 * window, and that its details button adds the trace and java.version once. It also checks that a
 * second failure opens no further window.
 */
package seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import org.junit.Test;

public class FatalGroupTest {

	static int fatalFrames() {
		int n = 0;
		Frame[] all = Frame.getFrames();
		for (int i = 0; i < all.length; i++)
			if (all[i].isDisplayable() && "Fatal error".equals(all[i].getTitle()))
				n++;
		return n;
	}

	static void fail(FatalGroup pGroup, String pMessage) throws Exception {
		Thread t = new Thread(pGroup, () -> {
			throw new IllegalStateException(pMessage);
		});
		t.start();
		// The uncaught exception is handled on the dying thread before it ends, so join returns
		// only after that handling is over.
		t.join();
	}

	@Test
	public void uncaughtExceptionOpensOneFatalWindow() throws Exception {
		FatalGroup g = new FatalGroup();
		fail(g, "first failure");
		assertEquals(1, fatalFrames());
		MainTest.press(g.details);
		String text = g.tracerText.getText();
		assertTrue(text.contains("first failure"));
		assertTrue(text.contains("java.version="));
		assertFalse(g.details.isEnabled());
		MainTest.press(g.details);
		assertEquals(text, g.tracerText.getText());
		fail(g, "second failure");
		assertEquals(1, fatalFrames());
		((Frame) g.tracerText.getParent()).dispose();
	}
}
