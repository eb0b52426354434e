/*
 * Lets the user pick a PKCS#12 file and its password, then copies every key entry of that file,
 * with its certificate chain, into the keystore that CertificateJFrame.keystore() names. The
 * Import button calls importCertificate, which loads the source through load and opens the target
 * with the keystorePass setting, creating an empty target when none exists yet. It then adds the
 * entries and writes the whole keystore back. Success and each failure end in a message dialog
 * rather than an exception.
 */
package cn.com.selberel.cer;

import cn.com.voltronicpower.configure.Config;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Imports the key entries of a PKCS#12 file into the web server's keystore.
 */
public class CertLoad extends JFrame {

	/**
	 * Package-private, which lets CertificateTest set the path and press importButton directly.
	 */
	final JTextField fileField = new JTextField(25);
	final JPasswordField passwordField = new JPasswordField(15);
	final JButton importButton = new JButton("Import");

	public CertLoad() {
		super("Import certificate");
		JButton browseButton = new JButton("PKCS#12 file...");
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new FileNameExtensionFilter("PKCS#12 (.p12, .pfx)", "p12", "pfx"));
				// Only an approved choice fills the field; cancelling keeps the previous path.
				if (chooser.showOpenDialog(CertLoad.this) == JFileChooser.APPROVE_OPTION) {
					fileField.setText(chooser.getSelectedFile().getPath());
				}
			}
		});
		importButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importCertificate();
			}
		});
		// Two columns with rows added as needed: the browse button sits beside the path, the label
		// beside the password.
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.add(browseButton);
		fields.add(fileField);
		fields.add(new JLabel("Password"));
		fields.add(passwordField);
		JPanel buttons = new JPanel();
		buttons.add(importButton);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
	}

	void importCertificate() {
		// The same characters open the PKCS#12 file and unlock each of its keys in the loop below.
		char[] password = passwordField.getPassword();
		KeyStore source;
		try {
			source = load("PKCS12", new File(fileField.getText()), password);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "This is no PKCS#12 file, or the password is wrong.", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			File file = CertificateJFrame.keystore();
			char[] keystorePass = Config.getString("keystorePass").toCharArray();
			// With no keystore file, load gets null and KeyStore.load with a null stream gives an
			// empty keystore, so the first import creates the file.
			KeyStore keystore = load(KeyStore.getDefaultType(), file.exists() ? file : null, keystorePass);
			for (Enumeration<String> aliases = source.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				// Only key entries are copied; trusted-certificate entries are skipped. An alias
				// already in the keystore is replaced by setKeyEntry, and each key is protected
				// again with the keystore password.
				if (source.isKeyEntry(alias)) {
					keystore.setKeyEntry(alias, source.getKey(alias, password), keystorePass, source.getCertificateChain(alias));
				}
			}
			// The keystore's directory may not exist yet on a first import.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				keystore.store(out, keystorePass);
			} finally {
				out.close();
			}
			JOptionPane.showMessageDialog(this, "The certificate is imported.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Loads a keystore of the given type; a null file gives an empty keystore without reading
	 * anything, and the stream is closed whether or not load succeeds.
	 */
	private static KeyStore load(String type, File file, char[] password) throws Exception {
		KeyStore keystore = KeyStore.getInstance(type);
		InputStream in = file == null ? null : new FileInputStream(file);
		try {
			keystore.load(in, password);
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return keystore;
	}
}
