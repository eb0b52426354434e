/*
 * Keeps all settings in one static Properties table, read once when the class loads, from
 * config.properties found on the class path. The file's location is remembered, and updateProperty
 * writes the whole table back there after each change. Readers see a change in memory at once,
 * even when saving it fails.
 */
package cn.com.voltronicpower.configure;

import cn.com.voltronicpower.utilities.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings file config.properties, loaded from the class path and saved back where it was
 * loaded from.
 */
public class Config {

	private static final Log logger = new Log();

	private static final Properties properties = new Properties();

	private static File file;

	static {
		try {
			// The resource must be a plain file, since File accepts only file: URIs; any failure
			// here becomes an ExceptionInInitializerError, and the class cannot be used
			// afterwards.
			file = new File(Config.class.getResource("/config.properties").toURI());
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Gives null for a missing key.
	 */
	public static String getString(String key) {
		return properties.getProperty(key);
	}

	public static String getString(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * Only "true", in any letter case, gives true; a missing key gives false.
	 */
	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}

	/**
	 * Synchronized so that two saves don't write the file at the same time; a failed save is only
	 * logged, and the new value stays in memory.
	 */
	public static synchronized void updateProperty(String key, String value) {
		properties.setProperty(key, value);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				properties.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			logger.info("cannot save " + file + ": " + e);
		}
	}
}
