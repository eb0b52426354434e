/*
 * Starts the console: creates the tray, runs UpsTrayThread until its loop ends and then exits the
 * JVM. The static tray lets other windows, ConfigFrame16 among them, reach the running console.
 * openURL hands a link to the desktop's browser.
 */
package cn.com.selberel.console.windows;

import cn.com.selberel.console.UpsTrayThread;
import cn.com.voltronicpower.monitorconstants.MyConstants;
import cn.com.voltronicpower.utilities.Log;

import java.io.IOException;

/**
 * The console's start. It must be started from the install directory, as Cmd requires.
 */
public class MonitorConsole {

	private static final Log logger = new Log();

	/**
	 * Set before the loop starts; TestDesktop replaces it whenever it restarts the loop.
	 */
	public static SystemConsoleTray tray;

	public static void main(String[] args) throws InterruptedException {
		tray = new SystemConsoleTray();
		UpsTrayThread thread = new UpsTrayThread(tray);
		thread.start();
		thread.join();
		// Exiting explicitly also ends Swing's threads, which would otherwise keep the JVM alive.
		System.exit(0);
	}

	public static void openURL(String url) {
		try {
			if (MyConstants.IS_OS_WINDOWS) {
				// On Windows the URL goes to rundll32's protocol handler, elsewhere to xdg-open; a
				// failure to launch is only logged.
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
			} else {
				Runtime.getRuntime().exec(new String[] { "xdg-open", url });
			}
		} catch (IOException e) {
			logger.info("cannot open " + url + ": " + e);
		}
	}
}
