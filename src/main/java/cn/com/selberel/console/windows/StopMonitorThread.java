package cn.com.selberel.console.windows;

import cn.com.selberel.cmd.Cmd;

/**
 * The mirror of StartMonitorThread: stops what it starts and checks until it no longer runs.
 */
public class StopMonitorThread extends StartMonitorThread {

	protected void command() {
		Cmd.stopUPSMonitorService();
		if (app) {
			Cmd.stopserverinapp();
		} else if (updatePort) {
			Cmd.stopserver();
		}
	}

	/**
	 * This is reached when the monitor's port no longer reports running, and in app mode when the
	 * web server no longer does either.
	 */
	protected boolean reached() {
		return Cmd.rmiportstatus() != Cmd.RUNNING && (!app || Cmd.serverstatusinappstop() != Cmd.RUNNING);
	}
}
