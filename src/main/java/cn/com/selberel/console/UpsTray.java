/*
 * Holds what the tray implementations share: the icon object, five images loaded from the class
 * path root for each instance, and the two flags oldNumber and oldRunning, which subclasses read
 * and set through the accessors. Subclasses supply the message, monitor-number, image and HTTPS
 * behaviour; UpsTrayThread calls refreshTrayImg and refreshMonitorNumber.
 */
package cn.com.selberel.console;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.TrayIcon;

/**
 * The tray's icon and images, and the last state that the icon shows, for UpsTrayThread.
 */
public abstract class UpsTray {

	protected TrayIcon trayIcon;

	protected Image monitorDownImg = image("monitorDown.png");
	protected Image appMonitorImg = image("appMonitor.png");
	protected Image serverMonitorImg = image("serverMonitor.png");
	protected Image appNoneImg = image("appNone.png");
	protected Image serverNoneImg = image("serverNone.png");

	private boolean oldNumber;
	private boolean oldRunning;

	/**
	 * Names are looked up from the class path root, hence the leading slash.
	 */
	private static Image image(String name) {
		return Toolkit.getDefaultToolkit().getImage(UpsTray.class.getResource("/" + name));
	}

	public boolean isOldNumber() {
		return oldNumber;
	}

	public void setOldNumber(boolean oldNumber) {
		this.oldNumber = oldNumber;
	}

	public boolean isOldRunning() {
		return oldRunning;
	}

	public void setOldRunning(boolean oldRunning) {
		this.oldRunning = oldRunning;
	}

	public abstract void displayMessage(String message);

	public abstract void refreshMonitorNumber(int number);

	public abstract void refreshTrayImg();

	public abstract void setHTTPS(boolean https);
}
