package cn.com.selberel.console;

import cn.com.selberel.socket.DatagramServer;
import cn.com.voltronicpower.utilities.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * The console's loop: refreshes the tray about once a second and, in between, takes what comes to
 * the console's port, where the monitor sends its number and the exit item CONSOLE_EXIT.
 */
public class UpsTrayThread extends Thread {

	private static final Log logger = new Log();

	/**
	 * This is volatile so a stop set on another thread is seen. It is checked before each receive,
	 * so the loop ends within about one second.
	 */
	public static volatile boolean stopping;

	private final UpsTray tray;

	public UpsTrayThread(UpsTray tray) {
		this.tray = tray;
	}

	public void run() {
		DatagramServer server = null;
		try {
			server = new DatagramServer("127.0.0.1", 33654);
			while (!stopping) {
				tray.refreshTrayImg();
				// Each pass receives until its second is up. A packet after 300 ms leaves 700 ms
				// for the next receive.
				long end = System.currentTimeMillis() + 1000;
				long left;
				// left must stay above zero, because a socket timeout of 0 would wait forever.
				while (!stopping && (left = end - System.currentTimeMillis()) > 0) {
					try {
						tray.refreshMonitorNumber(Integer.parseInt(server.receive((int) left).trim()));
					} catch (SocketTimeoutException e) {
					} catch (NumberFormatException e) {
						// anything but a number, CONSOLE_EXIT among them, only wakes the loop
					}
				}
			}
		} catch (IOException e) {
			// If the port cannot be bound, for example because another console holds it, the
			// thread ends and MonitorConsole exits.
			logger.info("console port 33654: " + e);
		} finally {
			if (server != null) {
				server.close();
			}
		}
	}
}
