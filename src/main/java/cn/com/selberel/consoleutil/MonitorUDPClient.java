package cn.com.selberel.consoleutil;

import cn.com.selberel.socket.SystemTrayUDPClient;

import java.io.IOException;

/**
 * The UDP client under the names that the monitor's checks and commands use.
 */
public class MonitorUDPClient extends SystemTrayUDPClient {

	public MonitorUDPClient(String host, int port) throws IOException {
		super(host, port);
	}

	/**
	 * UTF-8 matches what DatagramServer.receive decodes.
	 */
	public void send(String message) throws IOException {
		send(message.getBytes("UTF-8"));
	}

	public String receive() throws IOException {
		return receiveString();
	}

	public void disconnect() {
		close();
	}
}
