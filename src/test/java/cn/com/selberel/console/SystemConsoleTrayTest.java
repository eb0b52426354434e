/*
 * Drives the tray console through its popup menu and tray icon, checking that the monitor
 * service's status shows in the icon image and in which items are enabled, that the start and stop
 * items control the service, and that the SNMP, debug, open and exit items save settings, reach
 * the monitor or open a target. Each test gets its tray from TestDesktop.tray() first and calls
 * TestDesktop.stopServices() afterwards. Menu actions are fired by dispatching AWT events straight
 * to the items. Effects that arrive later are polled with await or awaitLine rather than asserted
 * at once.
 */
package cn.com.selberel.console;

import static cn.com.selberel.TestDesktop.STATE;
import static cn.com.selberel.TestDesktop.await;
import static cn.com.selberel.TestDesktop.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.selberel.TestDesktop;
import cn.com.selberel.cmd.Cmd;
import cn.com.selberel.console.windows.StartMonitorThread;
import cn.com.selberel.console.windows.SystemConsoleTray;
import cn.com.selberel.socket.SystemTrayUDPClient;
import cn.com.voltronicpower.configure.Config;
import cn.com.voltronicpower.configure.SystemEnv;

import java.awt.CheckboxMenuItem;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SystemConsoleTrayTest {

	private SystemConsoleTray tray;

	@Before
	public void startConsole() {
		tray = TestDesktop.tray();
	}

	@After
	public void stopServices() throws Exception {
		TestDesktop.stopServices();
	}

	/**
	 * Searches depth first, in item order, through the menu and its submenus. A match inside a
	 * submenu is returned in place of the submenu itself, a submenu whose own label matches is
	 * returned only when nothing inside it does, and null means no item has the label.
	 */
	private static MenuItem item(Menu menu, String label) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem item = menu.getItem(i);
			MenuItem found = item instanceof Menu ? item((Menu) item, label) : null;
			if (item.getLabel().equals(label) || found != null) {
				return found != null ? found : item;
			}
		}
		return null;
	}

	/**
	 * Starts from the tray's static popup, so it finds whatever menu the current tray built.
	 */
	private static MenuItem item(String label) {
		return item(SystemConsoleTray.popup, label);
	}

	private static void click(String label) {
		// A label with no item gives null here, and the next line then throws
		// NullPointerException.
		MenuItem item = item(label);
		item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
	}

	/**
	 * The state is set before the event because the event only notifies listeners and does not
	 * change the checkbox, and listeners may read getState. A label naming a plain item fails the
	 * cast.
	 */
	private static void select(String label, boolean state) {
		CheckboxMenuItem item = (CheckboxMenuItem) item(label);
		item.setState(state);
		item.dispatchEvent(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, label, state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	private void awaitImage(final Image image) throws Exception {
		await(new TestDesktop.Condition() {
			public boolean holds() {
				// Compared by identity, so the wait ends only when the tray holds that exact Image
				// object.
				return tray.trayIcon.getImage() == image;
			}
		});
	}

	private void startMonitor() throws Exception {
		// Tests that need a running monitor call this first; it returns only once "rmiportstatus"
		// reports RUNNING.
		Cmd.startUPSMonitorService();
		await(Cmd.RUNNING, "rmiportstatus");
	}

	@Test
	public void statusShowsInIconAndMenu() throws Exception {
		startMonitor();
		// The menu is updated some time after the status changes, so the stop item is polled
		// rather than checked at once.
		await(new TestDesktop.Condition() {
			public boolean holds() {
				return item("UPS監視停止").isEnabled();
			}
		});
		// Any image other than monitorDownImg is accepted while the monitor runs.
		assertFalse(tray.trayIcon.getImage() == tray.monitorDownImg);
		assertFalse(item("UPS監視開始").isEnabled());
		assertTrue(item("モニター表示").isEnabled());
		Cmd.stopUPSMonitorService();
		awaitImage(tray.monitorDownImg);
		assertTrue(item("UPS監視開始").isEnabled());
		assertFalse(item("UPS監視停止").isEnabled());
		assertFalse(item("モニター表示").isEnabled());
	}

	@Test
	public void monitorNumberSwitchesTheIcon() throws Exception {
		// With no monitor running the tray shows monitorDownImg, so every later image comes from
		// the datagrams sent below.
		awaitImage(tray.monitorDownImg);
		// The tray receives the monitor's processor number on UDP port 33654.
		SystemTrayUDPClient monitor = new SystemTrayUDPClient("localhost", 33654);
		monitor.send("1".getBytes());
		// The last number sent sets the image: after "1" and then "0" the icon must become
		// serverNoneImg.
		monitor.send("0".getBytes());
		awaitImage(tray.serverNoneImg);
		// When inApp is set, number 3 must give appMonitorImg. The flag is cleared again because
		// it stays on the tray.
		tray.setInApp(true);
		monitor.send("3".getBytes());
		awaitImage(tray.appMonitorImg);
		tray.setInApp(false);
		monitor.close();
	}

	/**
	 * Waits until the monitor has the status and no start or stop thread is left.
	 */
	private static void awaitMonitor(int status) throws Exception {
		await(status, "rmiportstatus");
		// A RUNNING or STOPPED status can be reported while a StartMonitorThread is still alive,
		// so all live threads are scanned until none of that type is left, before the next item is
		// selected.
		await(new TestDesktop.Condition() {
			public boolean holds() {
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread instanceof StartMonitorThread) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Test
	public void startAndStopItems() throws Exception {
		// The timestamp is taken before the select, so the check below shows that select returns
		// in under a second, before the monitor is up.
		long selected = System.currentTimeMillis();
		select("UPS監視開始", true);
		// the menu's thread doesn't wait for the monitor
		assertTrue(System.currentTimeMillis() - selected < 1000);
		awaitMonitor(Cmd.RUNNING);
		assertEquals(Cmd.RUNNING, Cmd.queryUPSMonitorServiceStatus());
		assertFalse(tray.isInApp());
		select("UPS監視停止", true);
		awaitMonitor(Cmd.STOPPED);
		assertEquals(Cmd.STOPPED, Cmd.queryUPSMonitorServiceStatus());
		// without the web server's service, the monitor and the web server run as applications
		TestDesktop.notInstalled("upsTomcat");
		Cmd.startTomcatServerLinux();
		select("UPS監視開始", true);
		awaitMonitor(Cmd.RUNNING);
		assertTrue(tray.isInApp());
	}

	@Test
	public void openMonitorOpensTheLocalURL() throws Exception {
		// The test reads opened targets from this file, and the file is deleted before each action
		// so awaitLine matches only the new line.
		File opened = new File(STATE, "opened");
		opened.delete();
		String url = SystemEnv.getLocalURL(Config.getString("port"));
		click("モニター表示");
		awaitLine(opened, url);
		opened.delete();
		// The icon's first action listener must open the same local URL as the menu item.
		tray.trayIcon.getActionListeners()[0].actionPerformed(null);
		awaitLine(opened, url);
	}

	@Test
	public void snmpItemsSaveAndTellTheMonitor() throws Exception {
		startMonitor();
		File log = new File(STATE, "FeliVP.log");
		// The config flag is asserted at once, while the line in the log is awaited because it
		// arrives later.
		select("Enable SNMP", true);
		assertTrue(Config.getBoolean("showNetSNMP"));
		awaitLine(log, "updateVIEWPOWER");
		select("SNMP Time Server", true);
		assertTrue(Config.getBoolean("issnmptimeserver"));
		select("SNMP Time Server", false);
		assertFalse(Config.getBoolean("issnmptimeserver"));
		select("Enable SNMP", false);
		assertFalse(Config.getBoolean("showNetSNMP"));
		awaitLine(log, "closeAllSNMP");
	}

	@Test
	public void debugModeTellsTheMonitorAndOpensTheLogs() throws Exception {
		startMonitor();
		File log = new File(STATE, "FeliVP.log");
		// "Start" must log TEST_MODE#true and "Stop" TEST_MODE#false.
		select("Start", true);
		awaitLine(log, "TEST_MODE#true");
		select("Stop", false);
		awaitLine(log, "TEST_MODE#false");
		// Resolved against the working directory, and the item must also have created the
		// directory.
		File logs = new File("log/testlog").getAbsoluteFile();
		File opened = new File(STATE, "opened");
		opened.delete();
		click("Logs");
		awaitLine(opened, logs.getPath());
		assertTrue(logs.isDirectory());
	}

	@Test
	public void exitStopsTheMonitorAndEndsTheConsole() throws Exception {
		// With exitMonitor true the exit item also stops the monitor. The finally block puts it
		// back to false even when an assertion fails.
		Config.updateProperty("exitMonitor", "true");
		try {
			startMonitor();
			click("FeliSafeVP完全停止");
			// These are checked right after the click because dispatchEvent runs the item's
			// listeners before returning.
			assertTrue(UpsTrayThread.stopping);
			assertEquals(Cmd.STOPPED, Cmd.queryUPSMonitorServiceStatus());
			// Waits up to 5 s for the console thread to end.
			TestDesktop.thread.join(5000);
			assertFalse(TestDesktop.thread.isAlive());
		} finally {
			Config.updateProperty("exitMonitor", "false");
		}
	}
}
