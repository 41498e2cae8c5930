/*
 * Exits the JVM with status 0 when a listened window closes.
 */
package seed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowExiter extends WindowAdapter {
	public void windowClosing(WindowEvent evt) { System.exit(0); }
}
