/*
 * Drives the two certificate windows as a user would, pressing buttons through TestDesktop.click
 * and reading the dialogs through message, then opens the written keystore to check its contents.
 * The generate test also checks that an empty host name is refused. The import test builds a
 * PKCS#12 file with keytool and checks that a wrong password leaves the keystore uncreated.
 */
package cn.com.selberel.cer;

import static cn.com.selberel.TestDesktop.click;
import static cn.com.selberel.TestDesktop.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class CertificateTest {

	/**
	 * The same path both windows write, so each test checks the file they produce.
	 */
	private final File keystore = CertificateJFrame.keystore();

	private KeyStore keystore() throws Exception {
		KeyStore result = KeyStore.getInstance(KeyStore.getDefaultType());
		FileInputStream in = new FileInputStream(keystore);
		result.load(in, "changeit".toCharArray());
		in.close();
		return result;
	}

	@Test
	public void generateMakesTheCertificateForTheHost() throws Exception {
		CertificateJFrame frame = new CertificateJFrame();
		click(frame.generateButton);
		assertEquals("Please enter the host name.", message());
		frame.hostField.setText("ups.example");
		click(frame.generateButton);
		assertEquals("The certificate for ups.example is generated.", message());
		// CertificateJFrame always stores its key under the alias tomcat.
		X509Certificate certificate = (X509Certificate) keystore().getCertificate("tomcat");
		assertEquals("CN=ups.example", certificate.getSubjectX500Principal().getName());
		frame.dispose();
	}

	@Test
	public void importTakesTheKeysOfAPkcs12File() throws Exception {
		File file = File.createTempFile("imported", ".p12");
		// keytool would refuse the empty file that createTempFile leaves, so only its unique name
		// is kept.
		file.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "imported",
				"-keyalg", "RSA", "-dname", "CN=imported", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "secret").start();
		assertEquals(0, keytool.waitFor());
		// Starting without a keystore makes the import create it, and lets the next assertions
		// show that a failed import wrote nothing.
		keystore.delete();
		CertLoad frame = new CertLoad();
		frame.fileField.setText(file.getPath());
		frame.passwordField.setText("wrong");
		click(frame.importButton);
		assertEquals("This is no PKCS#12 file, or the password is wrong.", message());
		assertFalse(keystore.exists());
		frame.passwordField.setText("secret");
		click(frame.importButton);
		assertEquals("The certificate is imported.", message());
		// The entry keeps the alias it had in the PKCS#12 file.
		assertTrue(keystore().isKeyEntry("imported"));
		frame.dispose();
		file.delete();
	}
}
