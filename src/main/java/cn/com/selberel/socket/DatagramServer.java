/*
 * Binds a UDP socket to one local address and port and turns each datagram it receives into a
 * string. The static receive is shared with SystemTrayUDPClient, so both decode datagrams the same
 * way.
 */
package cn.com.selberel.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class DatagramServer {

	private final DatagramSocket socket;

	public DatagramServer(String host, int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(host, port));
	}

	/**
	 * Throws SocketTimeoutException when nothing comes within the timeout.
	 */
	public String receive(int timeout) throws IOException {
		// Set on every call because a caller may pass a different timeout each time; zero would
		// mean waiting without limit.
		socket.setSoTimeout(timeout);
		return receive(socket);
	}

	static String receive(DatagramSocket socket) throws IOException {
		// A datagram longer than 1024 bytes is cut to fit the buffer, and the rest is lost.
		byte[] buffer = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		socket.receive(packet);
		// Only getLength bytes are decoded as UTF-8, so the unused part of the buffer adds
		// nothing.
		return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
	}

	public void close() {
		socket.close();
	}
}
