/*
 * Tests the HTTPS port dialog. A valid free port is saved, the local URL switches to https, and
 * both servers report RUNNING again. An empty, non-numeric, out-of-range or busy port brings a
 * message, leaves the dialog open and keeps the port at 8180. After each test the dialog is
 * hidden, port and useHttps are set back to 8180 and false, and services are stopped.
 */
package cn.com.selberel.view;

import static cn.com.selberel.TestDesktop.await;
import static cn.com.selberel.TestDesktop.click;
import static cn.com.selberel.TestDesktop.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.selberel.TestDesktop;
import cn.com.selberel.cmd.Cmd;
import cn.com.voltronicpower.configure.Config;
import cn.com.voltronicpower.configure.SystemEnv;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

public class ConfigFrameTest {

	@After
	public void restore() throws Exception {
		ConfigFrame_HTTPS.getInstance().setVisible(false);
		Config.updateProperty("port", "8180");
		Config.updateProperty("useHttps", "false");
		TestDesktop.stopServices();
	}

	@Test
	public void newPortIsSavedAndTheServersRestart() throws Exception {
		TestDesktop.tray();
		final ConfigFrame_HTTPS frame = ConfigFrame_HTTPS.getInstance();
		// Binding to port 0 gets a port the system reports free, and closing the socket at once
		// lets the dialog's in-use check pass.
		ServerSocket free = new ServerSocket(0);
		String port = String.valueOf(free.getLocalPort());
		free.close();
		frame.portField.setText(port);
		frame.httpsBox.setSelected(true);
		click(frame.okButton);
		await(new TestDesktop.Condition() {
			public boolean holds() {
				return !frame.isVisible();
			}
		});
		assertEquals(port, Config.getString("port"));
		assertEquals("https://localhost:" + port + "/", SystemEnv.getLocalURL(port));
		await(Cmd.RUNNING, "serverstatus");
		await(Cmd.RUNNING, "rmiportstatus");
	}

	@Test
	public void badOrUsedPortsAreRefused() throws Exception {
		ConfigFrame16 frame = ConfigFrame_HTTPS.getInstance();
		// The port is empty, not a number, 0, and 65536, one above the highest valid port.
		for (String port : new String[] { "", "web", "0", "65536" }) {
			frame.portField.setText(port);
			click(frame.okButton);
			assertEquals("The port must be a number from 1 to 65535.", message());
		}
		// The socket stays open while OK is pressed, so its port counts as in use.
		ServerSocket listening = new ServerSocket(0);
		frame.portField.setText(String.valueOf(listening.getLocalPort()));
		click(frame.okButton);
		assertEquals("Port " + listening.getLocalPort() + " is in use.", message());
		listening.close();
		// After all refusals the dialog is still open and the saved port is unchanged.
		assertTrue(frame.isVisible());
		assertEquals("8180", Config.getString("port"));
	}
}
