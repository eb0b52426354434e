package cn.com.voltronicpower.monitorconstants;

public class MyConstants {

	/**
	 * Decided once, at class load. Any os.name starting with "Windows" counts.
	 */
	public static final boolean IS_OS_WINDOWS = System.getProperty("os.name").startsWith("Windows");

	public static final String SERVER_NAME = "UPS";

	public static final boolean USE_SNMP = true;

	public static final String Customized = "";

	// This build offers HTTPS, so the access settings open ConfigFrame_HTTPS.
	public static final boolean enableHTTPS = true;
}
