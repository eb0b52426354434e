/*
 * Shared helpers for the tests. tray() starts the console loop the way MonitorConsole does, and
 * starts it again once it has ended. The await helpers poll a condition every 100 ms, up to 400
 * times or about 40 seconds, before asserting it. The dialog helpers act as a user would: click
 * presses a button on the event thread, while message and choose wait until a matching component
 * is showing in any window and then answer it. STATE is the directory whose files the tests write
 * and read about sc.
 */
package cn.com.selberel;

import static org.junit.Assert.assertTrue;

import cn.com.selberel.cmd.Cmd;
import cn.com.selberel.console.UpsTrayThread;
import cn.com.selberel.console.windows.MonitorConsole;
import cn.com.selberel.console.windows.SystemConsoleTray;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * What the tests share: the console as MonitorConsole starts it, waiting, and a user's hand on the
 * dialogs.
 */
public class TestDesktop {

	/**
	 * A relative path, so it resolves against the working directory.
	 */
	public static final File STATE = new File("state");

	public static UpsTrayThread thread;

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Synchronized so that two callers start only one loop; stopping is reset first, or a new loop
	 * would end at once after an earlier stop.
	 */
	public static synchronized SystemConsoleTray tray() {
		if (thread == null || !thread.isAlive()) {
			UpsTrayThread.stopping = false;
			MonitorConsole.tray = new SystemConsoleTray();
			thread = new UpsTrayThread(MonitorConsole.tray);
			thread.start();
		}
		return MonitorConsole.tray;
	}

	public static void await(Condition condition) throws Exception {
		// Polls up to 400 times at 100 ms; the final check is asserted, so a condition that turns
		// true only after the last sleep still passes.
		for (int i = 0; i < 400 && !condition.holds(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.holds());
	}

	/**
	 * Waits until the static method of Cmd gives the status.
	 */
	public static void await(final int status, final String method) throws Exception {
		await(new Condition() {
			public boolean holds() throws Exception {
				// The method is looked up by name and called without arguments; status is boxed,
				// so equals compares it with the returned Integer.
				return Cmd.class.getMethod(method).invoke(null).equals(status);
			}
		});
	}

	public static String read(File file) throws IOException {
		// A missing file reads as empty rather than failing, so awaitLine just keeps waiting.
		if (!file.exists()) {
			return "";
		}
		Scanner scanner = new Scanner(new FileInputStream(file), "UTF-8").useDelimiter("\\A");
		try {
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			scanner.close();
		}
	}

	public static void awaitLine(final File file, final String line) throws Exception {
		await(new Condition() {
			public boolean holds() throws Exception {
				// The leading newline lets the first line match, and the trailing one makes the
				// match a whole line, so "auto" doesn't match "autostart"; a last line without its
				// newline never matches.
				return ("\n" + read(file)).contains("\n" + line + "\n");
			}
		});
	}

	/**
	 * Makes sc answer that these services aren't installed.
	 */
	public static void notInstalled(String services) throws IOException {
		// The file holds the service names as given, e.g. separated by a space; stopServices
		// deletes it again.
		FileWriter file = new FileWriter(new File(STATE, "SC_NOT_INSTALLED"));
		file.write(services);
		file.close();
	}

	/**
	 * Stops the stand-in services and waits until they are down.
	 */
	public static void stopServices() throws Exception {
		// Deleted first, so the stop commands below run with the services counted as installed.
		new File(STATE, "SC_NOT_INSTALLED").delete();
		Cmd.stopUPSMonitorService();
		Cmd.stopTomcatServerLinux();
		Cmd.stopserver();
		await(Cmd.STOPPED, "queryUPSMonitorServiceStatus");
		await(Cmd.STOPPED, "serverstatusinappstop");
	}

	public static void click(final AbstractButton button) {
		// invokeLater rather than invokeAndWait, because doClick may open a modal dialog that
		// would block the caller until message answers it.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * Closes the message dialog that shows next, and gives its message.
	 */
	public static String message() throws Exception {
		final JOptionPane pane = showing(JOptionPane.class);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// Setting the value closes the dialog as its OK button would, on the event thread.
				pane.setValue(JOptionPane.OK_OPTION);
			}
		});
		// String.valueOf also turns a null message into text rather than failing.
		return String.valueOf(pane.getMessage());
	}

	public static void choose(final File file) throws Exception {
		final JFileChooser chooser = showing(JFileChooser.class);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				// approveSelection makes showOpenDialog return APPROVE_OPTION with this file
				// selected.
				chooser.approveSelection();
			}
		});
	}

	private static <T> T showing(final Class<T> type) throws Exception {
		// A one-element array lets the anonymous Condition hand its result out.
		final Object[] found = new Object[1];
		await(new Condition() {
			public boolean holds() {
				for (Window window : Window.getWindows()) {
					// Only windows that are showing are searched, so a dialog that was closed but
					// not disposed is skipped.
					if (window.isShowing() && (found[0] = find(window, type)) != null) {
						return true;
					}
				}
				return false;
			}
		});
		return type.cast(found[0]);
	}

	/**
	 * Depth-first search that returns the first match, checking the component itself before any of
	 * its children.
	 */
	private static Object find(Component component, Class<?> type) {
		if (type.isInstance(component)) {
			return component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				Object found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
