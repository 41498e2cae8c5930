/*
 * Prints each uncaught exception, other than ThreadDeath, from threads in this group, and opens a
 * centered "Fatal error" window for the first one; ThreadDeath and any later exceptions go to the
 * default ThreadGroup handling. The Exit button ends the process with status 1. The Details button
 * appends the first exception's stack trace and the system property list to the text area. first
 * is set before show, and show builds the buttons and text area that actionPerformed uses.
 */
package seed;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

class FatalGroup extends ThreadGroup implements ActionListener {
	TextArea tracerText;
	Button details;
	Button cancel;
	Throwable first;

	FatalGroup() {
		super("Small");
	}

	/**
	 * Runs under the instance lock, and Details is disabled before the text is built, so any later
	 * click returns at the isEnabled check and the details are appended once.
	 */
	public synchronized void actionPerformed(ActionEvent pEvent) {
		Object o = pEvent.getSource();
		if (o == cancel)
			System.exit(1);
		else if (o != details || !details.isEnabled())
			return;
		// try full details
		details.setEnabled(false);

		StringWriter writer = new StringWriter();
		PrintWriter printer = new PrintWriter(writer);
		first.printStackTrace(printer);
		System.getProperties().list(printer);
		printer.close();
		tracerText.append(writer.toString());
	}

	void show() {
		Frame frame = new Frame("Fatal error");
		frame.setBackground(SystemColor.control);
		frame.addWindowListener(new WindowExiter());
		Label label = new Label("Unexpected exception happened", Label.CENTER);
		label.setFont(new Font("sanserif", Font.BOLD, 20));
		frame.add(label, BorderLayout.NORTH);

		tracerText = new TextArea("Please, include details if you report about the problem.\n", 10, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
		tracerText.setEditable(false);
		frame.add(tracerText, BorderLayout.CENTER);

		Panel bottom = new Panel();
		details = new Button("Details..");
		details.addActionListener(this);
		cancel = new Button("Exit");
		cancel.addActionListener(this);
		bottom.add(cancel);
		bottom.add(details);
		frame.add(bottom, BorderLayout.SOUTH);

		Toolkit toolkit = Toolkit.getDefaultToolkit();

		frame.pack();
		Dimension size = frame.getSize();
		Dimension ms = toolkit.getScreenSize();
		frame.setLocation((ms.width - size.width) / 2, (ms.height - size.height) / 2);
		frame.show();
	}

	public void uncaughtException(Thread t, Throwable e) {
		if (e instanceof ThreadDeath) {
			super.uncaughtException(t, e);
			return;
		}
		System.out.println("Uncaught exception on thread " + t);
		e.printStackTrace();
		if (first != null) {
			// one dialog is enough, let the system do his job
			super.uncaughtException(t, e);
		} else {
			first = e;
			show();
		}
	}
}
