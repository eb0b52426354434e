package cn.com.selberel.view;

/**
 * The access settings on Java 1.5, where the tray cannot run.
 */
public class ConfigFrame15 extends ConfigFrame16 {
}
