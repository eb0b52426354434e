package cn.com.voltronicpower.utilities;

import java.util.logging.Logger;

public class Log {

	/**
	 * Every Log shares this one logger, so its level and handlers apply to all of them.
	 */
	private static final Logger logger = Logger.getLogger("cn.com.selberel");

	/**
	 * A stack trace comes as a StackTraceElement[], and each of its elements gets a line.
	 */
	public void info(Object message) {
		// An array of any object type is logged one element per line. A null message is logged as
		// "null".
		if (message instanceof Object[]) {
			for (Object element : (Object[]) message) {
				logger.info(String.valueOf(element));
			}
		} else {
			logger.info(String.valueOf(message));
		}
	}
}
