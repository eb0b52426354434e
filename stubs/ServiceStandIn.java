// Stand-in for the UPS monitor's service and the web server, run as a single source file:
//   java ServiceStandIn.java monitor COUNT   the monitor, on UDP 51222
//   java ServiceStandIn.java web             the web server, on UDP 51223
// Each answers VP_LINK as the console's checks expect. The monitor answers getProcessorNumber by
// sending COUNT to the console's port, 33654, and prints each other command that it gets.
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class ServiceStandIn {

	public static void main(String[] args) throws Exception {
		boolean monitor = args[0].equals("monitor");
		DatagramSocket socket = new DatagramSocket(monitor ? 51222 : 51223, InetAddress.getLoopbackAddress());
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			socket.receive(packet);
			String command = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
			String answer = null;
			SocketAddress to = packet.getSocketAddress();
			if (command.equals("VP_LINK")) {
				answer = monitor ? "monitorOK" : "tomcatOK";
			} else if (monitor && command.equals("getProcessorNumber")) {
				answer = args[1];
				to = new InetSocketAddress("127.0.0.1", 33654);
			} else {
				System.out.println(command);
			}
			if (answer != null) {
				byte[] data = answer.getBytes("UTF-8");
				socket.send(new DatagramPacket(data, data.length, to));
			}
		}
	}
}
