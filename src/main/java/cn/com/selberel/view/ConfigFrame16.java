/*
 * Shows one shared settings window for the web server's port, prefilled from the port setting. OK
 * calls save, which checks the number, accepts an unchanged port as it is and refuses a port in
 * use. Otherwise save stores the port in Config and restarts the monitor and web server through
 * the console's tray on a background thread. Subclasses add fields to the protected panel,
 * override save and keep their own single instance through open.
 */
package cn.com.selberel.view;

import cn.com.selberel.cmd.Cmd;
import cn.com.selberel.console.windows.MonitorConsole;
import cn.com.voltronicpower.configure.Config;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The access settings: the web server's port.
 */
public class ConfigFrame16 extends JFrame {

	/**
	 * Created on first use and then reused; closing only hides the window, so typed values stay
	 * between openings.
	 */
	private static ConfigFrame16 instance;

	/**
	 * Read from Config once, when the frame is created, not each time it is shown.
	 */
	final JTextField portField = new JTextField(Config.getString("port"), 6);
	final JButton okButton = new JButton("OK");
	protected final JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));

	protected ConfigFrame16() {
		super("アクセス設定");
		fields.add(new JLabel("Web port"));
		fields.add(portField);
		JButton cancelButton = new JButton("Cancel");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The window stays open when save refuses the port, so the user can correct it.
				if (save()) {
					setVisible(false);
				}
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	public static ConfigFrame16 getInstance() {
		if (instance == null) {
			instance = new ConfigFrame16();
		}
		return open(instance);
	}

	/**
	 * Packing and centring happen only while the frame is hidden, so opening a visible one just
	 * brings it forward without moving it.
	 */
	protected static <T extends ConfigFrame16> T open(T frame) {
		if (!frame.isVisible()) {
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		}
		frame.toFront();
		return frame;
	}

	/**
	 * False when the port is refused, and the frame stays. A new port restarts the monitor and the
	 * web server on it.
	 */
	protected boolean save() {
		int number = 0;
		try {
			// Anything that isn't an integer, e.g. "abc" or an empty field, leaves number at 0,
			// which the range check below rejects.
			number = Integer.parseInt(portField.getText().trim());
		} catch (NumberFormatException e) {
		}
		if (number < 1 || number > 65535) {
			JOptionPane.showMessageDialog(this, "The port must be a number from 1 to 65535.", getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Rewriting the parsed number turns input like "08080" into "8080" before it is compared
		// and stored.
		String port = String.valueOf(number);
		// An unchanged port counts as saved, with no in-use check and no restart.
		if (port.equals(Config.getString("port"))) {
			return true;
		}
		if (Cmd.isUsed(port)) {
			JOptionPane.showMessageDialog(this, "Port " + port + " is in use.", getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Config.updateProperty("port", port);
		// Stop runs before start, both off the Swing event thread so the window doesn't wait for
		// them; Config already holds the new port when they run.
		new Thread() {
			public void run() {
				MonitorConsole.tray.stopMonitor("updatePort");
				MonitorConsole.tray.startMonitor("updatePort");
			}
		}.start();
		return true;
	}
}
