/*
 * Installs an update package. updateByUser asks for a local .zip and turns it into a file: URL,
 * updateOnline takes the URL from the updateURL setting, and both go through update. update
 * downloads the package to a temporary file, opens it as a zip and writes each entry under the
 * working directory, creating folders as needed and overwriting files in place. Success or failure
 * is reported in a message dialog, and the temporary file is deleted either way.
 */
package cn.com.selberel.upgrade;

import cn.com.voltronicpower.configure.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Unpacks an update package (.zip) over the install directory, which is the working directory.
 */
public class StartUpgrade {

	private static final String TITLE = "Update";

	public void updateByUser() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Update package (.zip)", "zip"));
		if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			// Converting to a URI keeps both sources on one path, since URL.openStream reads file:
			// URLs as well as http ones.
			update(chooser.getSelectedFile().toURI().toString());
		}
	}

	public void updateOnline() {
		update(Config.getString("updateURL"));
	}

	/**
	 * The package is copied to a temporary file first, so a download or a file that isn't a zip
	 * fails before anything is unpacked.
	 */
	private void update(String url) {
		File file = null;
		try {
			file = File.createTempFile("update", ".zip");
			// copy closes both streams, so the temporary file is complete before ZipFile opens it.
			copy(new URL(url).openStream(), new FileOutputStream(file));
			ZipFile zip = new ZipFile(file);
			try {
				File dir = new File(System.getProperty("user.dir"));
				for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
					ZipEntry entry = entries.nextElement();
					// Entry names are taken as paths relative to the install directory; a file
					// replaces any file of the same name there.
					File target = new File(dir, entry.getName());
					if (entry.isDirectory()) {
						target.mkdirs();
					} else {
						// A zip may list a file before its directory entry, or without one, so the
						// parent is created for each file.
						target.getParentFile().mkdirs();
						copy(zip.getInputStream(entry), new FileOutputStream(target));
					}
				}
			} finally {
				zip.close();
			}
			JOptionPane.showMessageDialog(null, "The update is installed.", TITLE, JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "The update failed: " + e, TITLE, JOptionPane.ERROR_MESSAGE);
		} finally {
			// file stays null only when createTempFile itself failed.
			if (file != null) {
				file.delete();
			}
		}
	}

	/**
	 * Streams through an 8 KB buffer until read returns -1, and closes both streams even when
	 * reading or writing throws.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
