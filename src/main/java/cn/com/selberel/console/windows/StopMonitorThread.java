package cn.com.selberel.console.windows;

import cn.com.selberel.cmd.Cmd;

/**
 * Stops the monitor, and the web server in app mode or for a new port, then checks once a second,
 * at most 30 times, until they no longer run.
 */
public class StopMonitorThread extends Thread {

	private boolean app;
	private boolean updatePort;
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
			Cmd.stopUPSMonitorService();
			if (app) {
				Cmd.stopserverinapp();
			} else if (updatePort) {
				Cmd.stopserver();
			}
			for (int i = 0; i < 30; i++) {
				if (Cmd.rmiportstatus() != Cmd.RUNNING && (!app || Cmd.serverstatusinappstop() != Cmd.RUNNING)) {
					break;
				}
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
		} finally {
			// stopMonitor waits for this, whatever happened
			complete = true;
		}
	}
}
