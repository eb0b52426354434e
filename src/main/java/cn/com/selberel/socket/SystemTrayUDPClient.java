package cn.com.selberel.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class SystemTrayUDPClient {

	/**
	 * This is in milliseconds and applies to each receive.
	 */
	private static final int TIMEOUT = 3000;

	private final DatagramSocket socket;

	/**
	 * The socket is connected, so a port that nobody binds fails at once rather than timing out.
	 */
	public SystemTrayUDPClient(String host, int port) throws IOException {
		socket = new DatagramSocket();
		socket.setSoTimeout(TIMEOUT);
		socket.connect(new InetSocketAddress(host, port));
	}

	public void send(byte[] data) throws IOException {
		// No address is given; the packet goes to the connected one.
		socket.send(new DatagramPacket(data, data.length));
	}

	/**
	 * Only datagrams from the connected address are received. Nothing within TIMEOUT throws
	 * SocketTimeoutException.
	 */
	public String receiveString() throws IOException {
		return DatagramServer.receive(socket);
	}

	public void close() {
		socket.close();
	}
}
