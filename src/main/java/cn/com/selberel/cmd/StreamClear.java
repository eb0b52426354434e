package cn.com.selberel.cmd;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a child process's stream to its end and drops it, so a full pipe cannot block the child.
 */
public class StreamClear extends Thread {

	private final InputStream in;

	public StreamClear(InputStream in) {
		this.in = in;
		// A daemon thread, so a child that never closes its stream cannot keep the JVM alive.
		setDaemon(true);
	}

	public void run() {
		byte[] buffer = new byte[1024];
		try {
			while (in.read(buffer) != -1) {
			}
			in.close();
		} catch (IOException e) {
		}
	}
}
