package cn.com.voltronicpower.configure;

public class SystemEnv {

	public static String getLocalURL(String port) {
		// The scheme follows useHttps at each call. Port "8080" with HTTPS gives the https scheme
		// on localhost port 8080.
		return (Config.getBoolean("useHttps") ? "https" : "http") + "://localhost:" + port + "/";
	}
}
