/*
 * Adds a Use HTTPS check box, prefilled from the useHttps setting, to the port window and keeps
 * its own single instance. Its save stores the box only after the port check passes, so a refused
 * port saves nothing.
 */
package cn.com.selberel.view;

import cn.com.voltronicpower.configure.Config;

import javax.swing.JCheckBox;

/**
 * The access settings with the choice of HTTPS.
 */
public class ConfigFrame_HTTPS extends ConfigFrame16 {

	private static ConfigFrame_HTTPS instance;

	final JCheckBox httpsBox = new JCheckBox("Use HTTPS", Config.getBoolean("useHttps"));

	protected ConfigFrame_HTTPS() {
		// The superclass constructor has already filled the panel, so the box comes after the port
		// row.
		fields.add(httpsBox);
	}

	public static ConfigFrame_HTTPS getInstance() {
		if (instance == null) {
			instance = new ConfigFrame_HTTPS();
		}
		return open(instance);
	}

	protected boolean save() {
		if (!super.save()) {
			return false;
		}
		Config.updateProperty("useHttps", String.valueOf(httpsBox.isSelected()));
		return true;
	}
}
