/*
 * Runs operating-system commands and scripts to start, stop, query and reconfigure two Windows
 * services and the bundled Tomcat scripts on each platform, and probes local ports to see whether
 * helper processes answer. Query methods pass a command to parsingbuffer, which reads its stdout
 * and maps the first recognised line to a status constant. Fire-and-forget methods go through
 * execnoreturn, which starts StreamClear threads that drain the child's output pipes. Port checks
 * either scan netstat output (isUsed) or try to bind a UDP socket (isBind). All members are static
 * and share only the logger and the command strings built from the working directory.
 */
package cn.com.selberel.cmd;

import cn.com.selberel.consoleutil.MonitorUDPClient;
import cn.com.selberel.socket.DatagramServer;
import cn.com.selberel.socket.SystemTrayUDPClient;
import cn.com.voltronicpower.monitorconstants.MyConstants;
import cn.com.voltronicpower.utilities.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Cmd {

	private final static Log logger = new Log();

	/**
	 * Every script and executable path below is resolved from the JVM working directory, so the
	 * process must be started from the install root.
	 */
	private final static String DIR = System.getProperty("user.dir");

	// windows
	private final static String TOMCATFILE = "\"" + DIR + "\\tomcat\\bin\\service.bat\"";

	/**
	 * Commands for the Windows service named upsTomcat; their stdout is interpreted by parsing.
	 */
	private final static String STARTTOMCAT = "sc start upsTomcat";
	private final static String STOPTOMCAT = "sc stop upsTomcat";
	private final static String QUERYSERVER = "sc query upsTomcat";

	/**
	 * Quotes wrap the path so that a DIR containing spaces reaches the Windows command line as one
	 * argument.
	 */
	private final static String STARTTOMCATINAPP = "\"" + DIR + "\\tomcat\\bin\\startup.bat\"";
	private final static String STOPTOMCATINAPP = "\"" + DIR + "\\tomcat\\bin\\shutdown.bat\"";
	private final static String DAEMONSTART = "\"" + DIR + "\\console\\upsTray.exe\" start";// windows
	private final static String DAEMONCHANGE = "\"" + DIR + "\\console\\upsTray.exe\" change";// windows
	private final static String DAEMONSTOP = "\"" + DIR + "\\console\\upsTray.exe\" stop";// windows

	private final static String STARTMONITOR = "sc start FeliVP";
	private final static String STOPMONITOR = "sc stop FeliVP";
	private final static String QUERYUPSMONITOR_STATUS = "sc query FeliVP";
	// linux
	private final static String LINUX_STARTTOMCAT = "\"" + DIR + "/tomcat/bin/start.sh\"";
	private final static String LINUX_STOPTOMCAT = DIR + "/tomcat/bin/stop.sh";

	// mac
	private final static String MAC_STARTTOMCAT = DIR + "/tomcat/bin/startup.sh";
	private final static String MAC_STOPTOMCAT = DIR + "/tomcat/bin/shutdown.sh";

	/**
	 * sc needs the space after "start="; these three strings set the FeliVP start type and are run
	 * by modifyAuto, modifyManually and modifyForbid.
	 */
	private static final String AUTOSTART_MONITOR = "sc config FeliVP start= auto";

	private static final String MANUALLYSTART_MONITOR = "sc config FeliVP start= demand";

	private static final String FORBIDSTART_MONITOR = "sc config FeliVP start= disabled";

	/**
	 * Status codes returned by parsing and the UDP probes; NOTEXIST and INSTALLED lie outside the
	 * 1–4 state range, so callers can tell them apart. parsing yields 0 when no line matched, and
	 * parsingbuffer yields -1 when the command could not be launched.
	 */
	public static final int RUNNING = 4;
	public static final int STOP_PENDING = 3;
	public static final int START_PENDING = 2;
	public static final int STOPPED = 1;
	public static final int NOTEXIST = 1060;
	public static final int INSTALLED = 5000;

	/**
	 * Returns whatever parsing finds in the sc start output.
	 */
	public static int startserver() {
		return parsingbuffer(STARTTOMCAT);
	}

	public static int queryUPSMonitorServiceStatus() {
		return parsingbuffer(QUERYUPSMONITOR_STATUS);
	}

	public static void startUPSMonitorService() {
		try {
			execnoreturn(STARTMONITOR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startUPSMonitorApp() {

	}

	public static void stopUPSMonitorService() {
		try {
			execnoreturn(STOPMONITOR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startserverinapp() {
		try {
			execnoreturn(STARTTOMCATINAPP);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startTomcatServerLinux() {
		try {
			execnoreturnLinux(LINUX_STARTTOMCAT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startTomcatServerMac() {
		try {
			execnoreturn(MAC_STARTTOMCAT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int stopserver() {
		return parsingbuffer(STOPTOMCAT);

	}

	public static void stopserverinapp() {
		try {
			execnoreturn(STOPTOMCATINAPP);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopTomcatServerLinux() {
		try {
			execnoreturn(LINUX_STOPTOMCAT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopTomcatServerMac() {
		try {
			execnoreturn(MAC_STOPTOMCAT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Installs only when the query reports NOTEXIST; a running or stopped service is left alone
	 * and -1 is returned. Example: the query prints a line containing 1060, so NOTEXIST leads to
	 * "service.bat install upsTomcat", and an output line containing "installed" makes the result
	 * INSTALLED.
	 */
	public static int registerService() {
		String command = TOMCATFILE + " install " + "upsTomcat";
		if (serverstatus() == NOTEXIST) {
			return parsingbuffer(command);
		} else {
			return -1;
		}
	}

	public static int serverstatus() {
		return parsingbuffer(QUERYSERVER);
	}

	/**
	 * Sends VP_LINK to localhost:51223 and reports RUNNING only on the exact reply "tomcatOK". Any
	 * other reply or any exception gives STOPPED, and the client is closed in every case.
	 */
	public static int serverstatusinapprun() {
		int result = STOPPED;
		SystemTrayUDPClient client = null;
		try {
			client = new SystemTrayUDPClient("localhost", 51223);
			client.send("VP_LINK".getBytes("UTF-8"));
			String str = client.receiveString();
			if ("tomcatOK".equals(str)) {
				result = RUNNING;
			} else {
				result = STOPPED;
			}
		} catch (Exception e) {
			result = STOPPED;
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return result;
	}

	/**
	 * Same probe pattern against port 51222, expecting "monitorOK"; the raw reply is logged before
	 * it is compared.
	 */
	public static int rmiportstatus() {
		int result = STOPPED;
		MonitorUDPClient upsmonitorcheck = null;
		try {
			upsmonitorcheck = new MonitorUDPClient("localhost", 51222);
			upsmonitorcheck.send("VP_LINK");

			String str = upsmonitorcheck.receive();
			logger.info("str" + str);
			if ("monitorOK".equals(str)) {
				result = RUNNING;
			} else {
				result = STOPPED;
			}
		} catch (Exception e) {
			result = STOPPED;
		} finally {
			if (upsmonitorcheck != null) {
				upsmonitorcheck.disconnect();
			}
		}
		return result;
	}

	/**
	 * Same probe, port and result mapping as serverstatusinapprun.
	 */
	public static int serverstatusinappstop() {
		int result = STOPPED;
		SystemTrayUDPClient client = null;
		try {
			client = new SystemTrayUDPClient("localhost", 51223);
			client.send("VP_LINK".getBytes("UTF-8"));
			String str = client.receiveString();
			if ("tomcatOK".equals(str)) {
				result = RUNNING;
			} else {
				result = STOPPED;
			}
		} catch (Exception e) {
			result = STOPPED;
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return result;
	}

	/**
	 * Returns -1 if the command could not start. Stderr is drained on its own thread while stdout
	 * is read here, so the child cannot block on a full error pipe.
	 */
	private static int parsingbufferinapp(String cmd, String port) {
		Process proc = execmd_pro(cmd);
		if (proc == null) {
			return -1;
		}
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		StreamClear sc = new StreamClear(proc.getErrorStream());
		sc.start();
		return parsinginapp(bufferedReader, port);
	}

	/**
	 * Runs the command through sh -c, so pipes and quoting in targetProcess are interpreted by the
	 * shell. The method waits for exit before reading stdout.
	 */
	protected static int parsingbufferinappLinux(String targetProcess, String port) {
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(new String[] { "sh", "-c", targetProcess });
			proc.waitFor();
		} catch (Exception e) {
		}
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		StreamClear sc = new StreamClear(proc.getErrorStream());
		sc.start();
		return parsinginapp(bufferedReader, port);
	}

	/**
	 * Does not wait for the child. Both output streams are drained by background threads.
	 * Failures, including a null process from execmd_pro, are printed and swallowed, so callers
	 * never receive the declared exception.
	 */
	public static void execnoreturn(String cmd) throws Exception {
		try {
			logger.info("execnoreturn" + cmd);
			Process proc = execmd_pro(cmd);

			StreamClear error = new StreamClear(proc.getErrorStream());
			error.start();
			StreamClear inputC = new StreamClear(proc.getInputStream());
			inputC.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A failed launch leaves proc null; the resulting exception is caught here and turned into -1.
	 */
	private static int parsingbuffer(String cmd) {
		logger.info("cmd" + cmd);
		BufferedReader bufferedReader = null;

		try {
			Process proc = execmd_pro(cmd);

			bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			StreamClear scError = new StreamClear(proc.getErrorStream());
			scError.start();

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return parsing(bufferedReader);
	}

	private static int parsinginapp(BufferedReader bufferedReader, String strport) {
		int results = STOPPED;
		try {

			String readline = null;

			readline = bufferedReader.readLine();

			while (readline != null) {

				String str = "LISTENING";
				// Windows netstat prints LISTENING and other systems print LISTEN.
				if (MyConstants.IS_OS_WINDOWS) {
					str = "LISTENING";
				} else {
					str = "LISTEN";
				}

				if (readline.indexOf(str) != -1 && (readline.indexOf(strport) != -1)) {
					results = RUNNING;

				}
				readline = bufferedReader.readLine();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return results;
	}

	/**
	 * Returns null on failure after printing the message. parsingbufferinapp checks for null;
	 * other callers rely on catching the exception thrown when they use the null process.
	 */
	private static Process execmd_pro(String cmd) {
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(cmd);
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
		return proc;
	}

	/**
	 * A STATE line naming none of the four states still ends the search and leaves the result 0.
	 * Example: "STATE : 4 RUNNING" gives RUNNING.
	 */
	private static int parsing(BufferedReader bufferedReader) {
		String readline = null;
		int result = 0;
		try {
			// the first line naming a state, an install message or error 1060 decides the result
			while ((readline = bufferedReader.readLine()) != null) {

				if (readline.indexOf("STATE") != -1) {
					if (readline.indexOf("RUNNING") != -1) {
						result = RUNNING;
					} else if (readline.indexOf("STOP_PENDING") != -1) {
						result = STOP_PENDING;
					} else if (readline.indexOf("START_PENDING") != -1) {
						result = START_PENDING;
					} else if (readline.indexOf("STOPPED") != -1) {
						result = STOPPED;
					}
					break;

				} else if (readline.indexOf("installed") != -1) {

					result = INSTALLED;
					break;

				} else if (readline.indexOf("1060") != -1) {

					result = NOTEXIST;
					break;

				}

			}
			// drain the rest of the output
			while ((readline = bufferedReader.readLine()) != null) {
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * The port counts as used only when netstat -a lists a listening line that contains the port
	 * string.
	 */
	public static boolean isUsed(String port) {
		boolean result = false;

		int re = parsingbufferinapp("netstat -a ", port);
		if (re == RUNNING) {
			result = true;
		}

		return result;
	}

	/**
	 * True means the port is taken. Binding a UDP server on all interfaces succeeds only on a free
	 * port, and that socket is closed again at once. Any exception, including a non-numeric port,
	 * yields true.
	 */
	public static boolean isBind(String port) {
		boolean result = true;
		DatagramServer udpServer = null;
		try {
			udpServer = new DatagramServer("0.0.0.0", Integer.parseInt(port));
			result = false;
		} catch (Exception e) {
			result = true;
		} finally {
			if (udpServer != null) {
				udpServer.close();
			}
		}
		return result;
	}

	/**
	 * The tray executable gets a fixed port; stopDaemon passes the same number, so the two must
	 * stay in sync.
	 */
	public static void startDaemon() {
		try {
			int port = 33654;
			execnoreturn(DAEMONSTART + " " + port);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The old and new ports are passed as separate arguments after the change verb.
	 */
	public static void changeDaemon(String oldport, String newport) {
		try {
			execnoreturn(DAEMONCHANGE + " " + oldport + " " + newport);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike execnoreturn, this waits for the shell to exit before starting the drain threads.
	 */
	public static void execnoreturnLinux(String cmd) throws Exception {
		try {

			Process proc = Runtime.getRuntime().exec(new String[] { "sh", "-c", cmd });
			proc.waitFor();
			StreamClear error = new StreamClear(proc.getErrorStream());
			error.start();
			StreamClear inputC = new StreamClear(proc.getInputStream());
			inputC.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stopDaemon() {
		try {
			int port = 33654;
			execnoreturn(DAEMONSTOP + " " + port);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike execmd_pro, this lets launch exceptions propagate. The modify methods therefore
	 * return false only when sc cannot be launched; true says nothing about sc's own result.
	 */
	private static Process execmd_cmd(String cmd) throws Exception {
		Process proc = null;
		proc = Runtime.getRuntime().exec(cmd);
		return proc;
	}

	public static boolean modifyAuto() {
		try {
			execmd_cmd(AUTOSTART_MONITOR);

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static boolean modifyManually() {
		try {
			execmd_cmd(MANUALLYSTART_MONITOR);

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static boolean modifyForbid() {
		try {
			execmd_cmd(FORBIDSTART_MONITOR);

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Launches a fixed absolute executable path and drains only its stderr; any launch exception
	 * is ignored.
	 */
	public static void main(String[] str) {
		try {
			String path = "C:\\Program Files\\ViewPower2.08\\upsMonitor.exe";
			Process pro = Runtime.getRuntime().exec(path);
			StreamClear error = new StreamClear(pro.getErrorStream());
			error.start();

		} catch (Exception ex) {
		}
	}
}
