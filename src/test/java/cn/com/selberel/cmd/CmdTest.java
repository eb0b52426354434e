/*
 * Checks Cmd's service, status and port helpers against the sc state files and local sockets,
 * waiting through TestDesktop where a change takes time. After every test, stopServices brings the
 * services down again, so each test starts from stopped. main lets a child JVM with a different
 * PATH report isUsed for one port.
 */
package cn.com.selberel.cmd;

import static cn.com.selberel.TestDesktop.STATE;
import static cn.com.selberel.TestDesktop.await;
import static cn.com.selberel.TestDesktop.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.selberel.TestDesktop;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;

public class CmdTest {

	@After
	public void stopServices() throws Exception {
		TestDesktop.stopServices();
	}

	@Test
	public void servicesFollowSc() throws Exception {
		Cmd.startUPSMonitorService();
		// Starting takes time, so the status is polled rather than read once.
		await(Cmd.RUNNING, "queryUPSMonitorServiceStatus");
		Cmd.stopUPSMonitorService();
		await(Cmd.STOPPED, "queryUPSMonitorServiceStatus");
		// startserver and stopserver return the pending state, yet the status read right after
		// already shows the final one, so no waiting is needed there.
		assertEquals(Cmd.START_PENDING, Cmd.startserver());
		assertEquals(Cmd.RUNNING, Cmd.serverstatus());
		assertEquals(-1, Cmd.registerService());
		assertEquals(Cmd.STOP_PENDING, Cmd.stopserver());
		assertEquals(Cmd.STOPPED, Cmd.serverstatus());
		// Once these names are marked as not installed, both status queries give NOTEXIST.
		TestDesktop.notInstalled("FeliVP upsTomcat");
		assertEquals(Cmd.NOTEXIST, Cmd.serverstatus());
		assertEquals(Cmd.NOTEXIST, Cmd.queryUPSMonitorServiceStatus());
	}

	@Test
	public void startupTypeReachesSc() throws Exception {
		// Each modify call returns true before the change is visible, so awaitLine waits for the
		// value in this state file.
		File startType = new File(STATE, "FeliVP.start");
		assertTrue(Cmd.modifyAuto());
		awaitLine(startType, "auto");
		assertTrue(Cmd.modifyManually());
		awaitLine(startType, "demand");
		assertTrue(Cmd.modifyForbid());
		awaitLine(startType, "disabled");
	}

	@Test
	public void probesTakeOnlyTheExactAnswer() throws Exception {
		// Nothing answers at first, so the probe reports STOPPED.
		assertEquals(Cmd.STOPPED, Cmd.rmiportstatus());
		// A bound socket that never replies must still count as STOPPED.
		DatagramSocket silent = new DatagramSocket(51223, InetAddress.getLoopbackAddress());
		assertEquals(Cmd.STOPPED, Cmd.serverstatusinapprun());
		silent.close();
		final DatagramSocket wrong = new DatagramSocket(51222, InetAddress.getLoopbackAddress());
		// Sends back one reply, tomcatOK, to whatever comes in on 51222; rmiportstatus must still
		// report STOPPED.
		new Thread() {
			public void run() {
				try {
					DatagramPacket packet = new DatagramPacket(new byte[64], 64);
					wrong.receive(packet);
					packet.setData("tomcatOK".getBytes());
					wrong.send(packet);
				} catch (Exception e) {
				}
			}
		}.start();
		assertEquals(Cmd.STOPPED, Cmd.rmiportstatus());
		wrong.close();
	}

	@Test
	public void portsInUse() throws Exception {
		// Port 0 lets the system pick a free port, so the test doesn't depend on a fixed one.
		ServerSocket listening = new ServerSocket(0);
		String port = String.valueOf(listening.getLocalPort());
		assertTrue(Cmd.isUsed(port));
		listening.close();
		assertFalse(Cmd.isUsed(port));
		DatagramSocket bound = new DatagramSocket(0);
		port = String.valueOf(bound.getLocalPort());
		assertTrue(Cmd.isBind(port));
		bound.close();
		assertFalse(Cmd.isBind(port));
		// A value that isn't a number is asserted to count as bound.
		assertTrue(Cmd.isBind("port"));
		// without netstat on the path, no port counts as in use
		ProcessBuilder withoutNetstat = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), CmdTest.class.getName(), port);
		// The child keeps the test's class path but sees only the relative directory bin on its
		// PATH; its stderr goes to the test's own.
		withoutNetstat.environment().put("PATH", "bin");
		Process child = withoutNetstat.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The child's whole output must be exactly false, with no newline, since main uses print.
		assertEquals("false", new Scanner(child.getInputStream()).useDelimiter("\\A").next());
		assertEquals(0, child.waitFor());
	}

	/**
	 * Entry point for the child JVM above: prints isUsed for the port given as its only argument.
	 */
	public static void main(String[] port) {
		System.out.print(Cmd.isUsed(port[0]));
	}

	@Test
	public void webServerScriptsOnLinuxAndMac() throws Exception {
		// Each start and stop is confirmed through the other status method as well, so both probes
		// are checked in both directions.
		Cmd.startTomcatServerLinux();
		await(Cmd.RUNNING, "serverstatusinapprun");
		Cmd.stopTomcatServerLinux();
		await(Cmd.STOPPED, "serverstatusinappstop");
		Cmd.startTomcatServerMac();
		await(Cmd.RUNNING, "serverstatusinappstop");
		Cmd.stopTomcatServerMac();
		await(Cmd.STOPPED, "serverstatusinapprun");
		new File(STATE, "shell").delete();
		// The pipe and redirection work only if the string runs in a shell, which the upper-case
		// file content proves; the file was deleted first, so only this run's output is read.
		Cmd.execnoreturnLinux("echo shell | tr a-z A-Z > state/shell");
		assertEquals("SHELL\n", TestDesktop.read(new File(STATE, "shell")));
	}
}
