package cn.com.selberel.console.windows;

import cn.com.selberel.cmd.Cmd;

/**
 * Starts the monitor, and the web server in app mode or for a new port, then checks once a second,
 * at most 30 times, until they run.
 */
public class StartMonitorThread extends Thread {

	protected boolean app;
	protected boolean updatePort;
	private volatile boolean complete;

	public void setApp(boolean app) {
		this.app = app;
	}

	public void setUpdatePort(boolean updatePort) {
		this.updatePort = updatePort;
	}

	public boolean isComplete() {
		return complete;
	}

	public void run() {
		try {
			command();
			// The check comes before each sleep, so it ends at once if the state is already
			// reached. After 30 checks, about 30 seconds, it gives up.
			for (int i = 0; i < 30 && !reached(); i++) {
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
		} finally {
			// the tray waits for this, whatever happened
			complete = true;
		}
	}

	/**
	 * App mode wins over updatePort. Outside both, only the monitor service is started.
	 */
	protected void command() {
		Cmd.startUPSMonitorService();
		if (app) {
			Cmd.startserverinapp();
		} else if (updatePort) {
			Cmd.startserver();
		}
	}

	/**
	 * In app mode the web server must run as well.
	 */
	protected boolean reached() {
		return Cmd.rmiportstatus() == Cmd.RUNNING && (!app || Cmd.serverstatusinapprun() == Cmd.RUNNING);
	}
}
