/*
 * Runs the JDK's keytool in a child process to create a fresh RSA key pair with a self-signed
 * certificate, under the alias tomcat, for the host name the user types. keystore() builds the
 * file path from the working directory and the keystore setting, and CertLoad and CertificateTest
 * use the same path. generate deletes any earlier keystore, so each run replaces every entry
 * rather than adding one. When keytool exits with a nonzero status, its combined output becomes
 * the error message.
 */
package cn.com.selberel.cer;

import cn.com.voltronicpower.configure.Config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Generates the web server's key pair and self-signed certificate with the JDK's keytool.
 */
public class CertificateJFrame extends JFrame {

	final JTextField hostField = new JTextField(20);
	final JButton generateButton = new JButton("Generate");

	public CertificateJFrame() {
		super("Generate certificate");
		JPanel panel = new JPanel();
		panel.add(new JLabel("Host name"));
		panel.add(hostField);
		panel.add(generateButton);
		generateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				generate();
			}
		});
		getContentPane().add(panel);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * The web server's keystore, relative to the install directory.
	 */
	static File keystore() {
		return new File(System.getProperty("user.dir"), Config.getString("keystore"));
	}

	void generate() {
		String host = hostField.getText().trim();
		// The name is trimmed first, so whitespace alone counts as empty and nothing is run.
		if (host.length() == 0) {
			JOptionPane.showMessageDialog(this, "Please enter the host name.", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		File keystore = keystore();
		// keytool -genkeypair refuses an alias that already exists, so the old keystore, including
		// anything CertLoad imported into it, is removed first.
		keystore.delete();
		keystore.getParentFile().mkdirs();
		// One password protects both the store and the key, the same setting CertLoad opens the
		// keystore with.
		String pass = Config.getString("keystorePass");
		// keytool is taken from the running JRE, not from PATH; -noprompt and -dname keep it from
		// asking questions on its standard input.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
				"-genkeypair", "-noprompt", "-alias", "tomcat", "-keyalg", "RSA", "-dname", "CN=" + host,
				"-keystore", keystore.getPath(), "-storepass", pass, "-keypass", pass);
		// Merging stderr into stdout lets one read collect everything, so neither pipe can fill up
		// and block keytool.
		builder.redirectErrorStream(true);
		try {
			Process process = builder.start();
			// The \A delimiter makes next() return the whole stream up to its end, which waits
			// until keytool closes its output; an empty output gives no token, hence the empty
			// default.
			Scanner output = new Scanner(process.getInputStream()).useDelimiter("\\A");
			String text = output.hasNext() ? output.next() : "";
			if (process.waitFor() == 0) {
				JOptionPane.showMessageDialog(this, "The certificate for " + host + " is generated.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this, text, getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}
}
