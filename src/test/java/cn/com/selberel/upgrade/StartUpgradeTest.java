/*
 * Tests StartUpgrade's manual and online update paths against a one-entry zip built fresh for each
 * test, whose "upgraded/version.txt" holds "2". Each path runs on the AWT event queue, while the
 * test thread answers the file chooser or reads the resulting message through TestDesktop.
 * Afterwards updateURL gets back the value read when the test instance was created, and the
 * unpacked file, its folder and the zip are deleted.
 */
package cn.com.selberel.upgrade;

import static cn.com.selberel.TestDesktop.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.selberel.TestDesktop;
import cn.com.voltronicpower.configure.Config;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartUpgradeTest {

	/**
	 * JUnit creates a new instance for each test, so this holds the value as it was before that
	 * test changed it.
	 */
	private final String updateURL = Config.getString("updateURL");
	/**
	 * A relative path, so it points where an update unpacked into the working directory would
	 * land.
	 */
	private final File installed = new File("upgraded/version.txt");
	private File update;

	@Before
	public void makeUpdate() throws Exception {
		update = File.createTempFile("update", ".zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(update));
		zip.putNextEntry(new ZipEntry("upgraded/version.txt"));
		zip.write("2".getBytes());
		zip.close();
	}

	@After
	public void restore() {
		Config.updateProperty("updateURL", updateURL);
		installed.delete();
		installed.getParentFile().delete();
		update.delete();
	}

	/**
	 * Queued with invokeLater so that any dialog the update opens blocks the event thread, not the
	 * test thread that must answer it.
	 */
	private static void run(final boolean online) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				if (online) {
					new StartUpgrade().updateOnline();
				} else {
					new StartUpgrade().updateByUser();
				}
			}
		});
	}

	@Test
	public void manualUpdateUnpacksTheChosenPackage() throws Exception {
		run(false);
		TestDesktop.choose(update);
		assertEquals("The update is installed.", message());
		assertEquals("2", TestDesktop.read(installed));
	}

	@Test
	public void onlineUpdateUnpacksTheDownload() throws Exception {
		// A file: URI lets the online path download the test zip without a network.
		Config.updateProperty("updateURL", update.toURI().toString());
		run(true);
		assertEquals("The update is installed.", message());
		assertEquals("2", TestDesktop.read(installed));
	}

	@Test
	public void unreachableOrBrokenPackageChangesNothing() throws Exception {
		// Nothing is expected to listen on port 1, so the download fails with ConnectException.
		Config.updateProperty("updateURL", "http://localhost:1/update.zip");
		run(true);
		assertTrue(message().startsWith("The update failed: java.net.ConnectException"));
		// The file is read but is not a zip, so unpacking fails with ZipException.
		Config.updateProperty("updateURL", new File("bin/sc").toURI().toString());
		run(true);
		assertTrue(message().startsWith("The update failed: java.util.zip.ZipException"));
		// Neither failure may leave the target folder behind.
		assertFalse(installed.getParentFile().exists());
	}
}
