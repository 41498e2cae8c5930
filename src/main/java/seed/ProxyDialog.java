/*
 * Edits the proxy host and port kept in the shared setup table through a non-modal AWT dialog.
 * show builds the components once, refills the fields from the setup and places the dialog; the
 * buttons lead to actionPerformed, which validates, writes or removes both keys, calls
 * main.saveSetup and hides. Closing the window only hides it, so the components are reused.
 */
package seed;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Properties;

class ProxyDialog extends WindowAdapter implements ActionListener {

	static final String hostKey = "System.http.proxyHost";
	static final String portKey = "System.http.proxyPort";

	Main main;
	Button ok, no, cancel;
	Dialog window;
	TextField host,port;
	TextArea help;

	static String helpText = 
	"The proxy not very well tested.\n" +
	"It is based on sun http proxy implementation.\n" +
	"After you set, you have to restart the SmallBall.\n";

	ProxyDialog(Main main) {
	  this.main = main;
	}

  /**
   * Tells the buttons apart by event source. On invalid input the message goes into the help area
   * and the method returns with the dialog still open.
   */
  public synchronized void actionPerformed(ActionEvent evt) {
		Object obj = evt.getSource();
		if(obj == cancel) {
		  hide();
		} else if(obj == ok) {
      Hashtable parms = main.getSetup();

      // process the host
      String host_str = host.getText();
      if(host_str.length() < 2) {
        help.setText("Host name too short.\n");
        return;
      }
      // The host is put before the port is checked, so a rejected port leaves it in the table
      // unsaved.
      parms.put(hostKey, host_str);

      // process the port
      int iport = 0;
      try {
        // Non-numeric text keeps iport at 0, which the check below rejects: "8080" passes, "80a"
        // and "70000" fail.
        iport = Integer.parseInt(port.getText());
      } catch(NumberFormatException ignore) {}
      if(iport == 0 || iport > 65535 || iport < 0) {
        help.setText("Port number invalid, must be between 1, 65535.\n");
        return;
      }
      parms.put(portKey, String.valueOf(iport));

      // finally, save settings.
      main.saveSetup();

		  hide();
		} else if(obj == no) {
		  Hashtable parms = main.getSetup();
      parms.remove(hostKey);
      parms.remove(portKey);
      main.saveSetup();
		  hide();
		}
	}

	void hide() { if(window == null) return; window.setVisible(false); }

	void show() {
		// Components are built on the first call only; later calls reset the help text, which may
		// still show the last error.
		if(window == null) {
		  window = new Dialog(main.getFrame(), "Proxy settings");
		  window.setBackground(SystemColor.control);
		  window.addWindowListener(this);

		  help = new TextArea(helpText, 5, 40, TextArea.SCROLLBARS_NONE);
		  help.setEditable(false);
		  window.add(help, BorderLayout.NORTH);

		  Panel tmp = new Panel(new GridLayout(2,1));
		    Panel sub = new Panel(new BorderLayout());
		      sub.add(new Label("Host:", Label.RIGHT), BorderLayout.WEST);
		      sub.add(host = new TextField(32), BorderLayout.CENTER);
		      tmp.add(sub);
		    sub = new Panel(new BorderLayout());
		      sub.add(new Label("Port:", Label.RIGHT), BorderLayout.WEST);
		      sub.add(port = new TextField(10), BorderLayout.CENTER);
		      tmp.add(sub);
		  sub = new Panel();
		    sub.add(tmp);
		  window.add(sub, BorderLayout.CENTER);

		  sub = new Panel();
		    sub.add(ok = new Button("Change"));
        ok.addActionListener(this);
		    sub.add(no = new Button("No proxy"));
        no.addActionListener(this);
		    sub.add(cancel = new Button("Cancel"));
        cancel.addActionListener(this);
		  window.add(sub, BorderLayout.SOUTH);

		  window.pack();
		} else {
      help.setText(helpText);
		}

		// The fields are refilled each time, so edits abandoned by Cancel are lost; a missing key
		// gives an empty field.
		Properties parms = main.getSetup();
		host.setText(parms.getProperty(hostKey, ""));
		port.setText(parms.getProperty(portKey, ""));

		Dimension size = main.getFrame().getSize();
		Point loc = main.getFrame().getLocation();
		// A frame at (100, 50) with height 300 puts the dialog at (120, 370), just below the
		// frame.
		window.setLocation(loc.x + 20, loc.y + size.height + 20);

		window.show();
	}

	public void windowClosing(WindowEvent evt) { hide(); }
}
