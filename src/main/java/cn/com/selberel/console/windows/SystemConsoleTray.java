/*
 * Runs the desktop tray console for a UPS monitor: it builds a tray icon and popup menu, starts or
 * stops the monitor and its daemon through Cmd, and sends commands to local UDP listeners. The
 * constructor calls initTray, which must build the popup through initMenu before the TrayIcon is
 * created, since the icon takes that popup. Menu listeners hand long start and stop work to
 * background threads, and those threads poll StartMonitorThread or StopMonitorThread until they
 * finish. refreshTrayImg and refreshMonitorNumber repaint the icon and menu only when the running
 * state or the "has monitors" state changes, or when a first-time flag forces it.
 */
package cn.com.selberel.console.windows;

import cn.com.selberel.cer.CertLoad;
import cn.com.selberel.cer.CertificateJFrame;
import cn.com.selberel.cmd.Cmd;
import cn.com.selberel.console.UpsTray;
import cn.com.selberel.console.UpsTrayThread;
import cn.com.selberel.consoleutil.MonitorUDPClient;
import cn.com.selberel.socket.SystemTrayUDPClient;
import cn.com.selberel.upgrade.StartUpgrade;
import cn.com.selberel.view.ConfigFrame15;
import cn.com.selberel.view.ConfigFrame16;
import cn.com.selberel.view.ConfigFrame_HTTPS;
import cn.com.voltronicpower.configure.Config;
import cn.com.voltronicpower.configure.SystemEnv;
import cn.com.voltronicpower.monitorconstants.MyConstants;
import cn.com.voltronicpower.utilities.Log;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

public class SystemConsoleTray extends UpsTray{
	private static final long serialVersionUID = -5072675904974855971L;
	private static final Log logger=new Log();
    private SystemTray  		tray = null;
    /**
     * Static, so every instance shares one popup; each initMenu call replaces it and the other
     * static menu fields.
     */
    public static PopupMenu 	popup;
    private CheckboxMenuItem  	startItem, stopItem;
	private boolean  inApp;
    private Menu 				updateItem;                
    public MenuItem 			updateOnline,updateByUser;
    public static Menu 				logList;
    public static MenuItem 		openMonitor,exitItem;
    /**
     * Forces refreshTrayImg to repaint on its next call even if the running state looks unchanged;
     * stopMonitor sets it back to true.
     */
    private boolean isFirst=true;
    /**
     * Same role as isFirst, but for refreshMonitorNumber; startMonitor resets it.
     */
    private boolean isFirstNumber=true;
    public static Menu certItem;
	/**
	 * If initTray throws, the exception is only printed and Cmd.startDaemon is skipped.
	 */
	public SystemConsoleTray(){
		try {
			initTray();
			Cmd.startDaemon();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void registerService(){
		Cmd.registerService();
	}
	public void initTray() throws AWTException 	{
		// When the platform has no system tray, nothing is built, so tray, popup and trayIcon stay
		// null.
		if (SystemTray.isSupported()) {
			tray = SystemTray.getSystemTray();
			popup = new PopupMenu();	
			initMenu();
			if(MyConstants.SERVER_NAME.equals("Bxterra")){
				trayIcon=new TrayIcon(monitorDownImg,"PowerFrame Personal",popup);
			}else{
				trayIcon = new TrayIcon(monitorDownImg,MyConstants.SERVER_NAME +" Monitor System",popup);
			}
			 
			// Activating the icon, usually by double-clicking it, opens the local web console on
			// the port read from the "port" setting.
			ActionListener listener = new ActionListener(){
				public void actionPerformed(ActionEvent e){
					MonitorConsole.openURL(SystemEnv.getLocalURL(Config.getString("port")));
				}
			};
			trayIcon.addActionListener(listener);
			addToSystemTray();
		} 
	}
	
	/**
	 * Starts false and is only changed by the checkbox listener, so the checkbox built in
	 * addLogMenu always starts unchecked with the label "Start".
	 */
	private boolean testModeStatus=false;
	/**
	 * Needs logList to exist already; initMenu creates it before calling this method.
	 */
	public void addLogMenu(){
		final String path =System.getProperty("user.dir")+File.separator+"log"+File.separator+"testlog";
		final CheckboxMenuItem testMode =new CheckboxMenuItem("Start"); 
		testMode.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				// Each toggle opens a new UDP client to localhost port 51222, sends TEST_MODE#true
				// or TEST_MODE#false, and closes it in finally; a send failure is printed and the
				// label still changes.
				if(e.getStateChange()==ItemEvent.SELECTED){
					testMode.setLabel("Stop");
					testModeStatus=true;
					SystemTrayUDPClient client = null;
					try {
						client=new SystemTrayUDPClient("localhost",51222);
						client.send("TEST_MODE#true".getBytes());
					} catch (IOException e1){
						e1.printStackTrace();
					}finally{
						if (client!=null)client.close();
					}
				}else{
					testMode.setLabel("Start");
					testModeStatus=false;
					SystemTrayUDPClient client = null;
					try {
						client=new SystemTrayUDPClient("localhost",51222);
						client.send("TEST_MODE#false".getBytes());
					} catch (IOException e1){
						e1.printStackTrace();
					}finally{
						if (client!=null)client.close();
					}
				}
			}
		});
		if(testModeStatus){
			testMode.setLabel("Stop");
			testMode.setState(true);
		}else{
			testMode.setLabel("Start");
			testMode.setState(false);
		}
		logList.add(testMode);
		// Opens the log/testlog folder under the working directory, creating it first if it does
		// not exist.
		MenuItem moreFile=new MenuItem("Logs");
		moreFile.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				openFile(path+File.separator);
			}});
		logList.add(moreFile);
	}
	
	public void initMenu() {
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MonitorConsole.openURL(SystemEnv.getLocalURL(Config.getString("port")));
			}
	    };
	    
	    ActionListener updateOnlinelistener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StartUpgrade start=new StartUpgrade();
				start.updateOnline();
			}
	    };
	    
	    ActionListener updateByUserlistener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StartUpgrade start=new StartUpgrade();
				start.updateByUser();
			}
	    };
	    
	    // When the exitMonitor setting is true, the monitor is stopped first. This call blocks the
	    // event thread until the stop thread completes, and only then is CONSOLE_EXIT sent to port
	    // 33654.
	    ActionListener exitlistener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String exitMonitor = Config.getString("exitMonitor", "false").trim();
				boolean isExitMonitor = Boolean.parseBoolean(exitMonitor);
				if(isExitMonitor){
					stopMonitor("");
				}	
				// Disabling the item keeps a second click from sending another exit request.
				exitItem.setEnabled(false);
				String exitMask = "CONSOLE_EXIT";
				UpsTrayThread.stopping=true;
				SystemTrayUDPClient client = null;
				try {
					client=new SystemTrayUDPClient("localhost",33654);
					client.send(exitMask.getBytes());
				} catch (IOException e1){
					e1.printStackTrace();
				}finally{
					if (client!=null)client.close();
				}
			}
	    };
	    
	    // The HTTPS frame wins whenever HTTPS is enabled; otherwise a Java version string starting
	    // with "1.5" picks the 1.5 frame, and any other version picks the 1.6 frame.
	    ActionListener configListener = new ActionListener() {
	    	public void actionPerformed(ActionEvent event){
	    		if(MyConstants.enableHTTPS){
	    			ConfigFrame_HTTPS.getInstance();
    			}else if(System.getProperty("java.version").startsWith("1.5")){
					ConfigFrame15.getInstance();
				}else {
					ConfigFrame16.getInstance();
				}	
	    	}
	    };
	    
	    ItemListener startlistener = new ItemListener() {
		    public void itemStateChanged(ItemEvent e) {
		    	// startMonitor waits for the monitor, so it runs off the event thread.
		    	new Thread(){
		    		public void run(){
		    			startMonitor("");
		    		}
		    	}.start();
		    }
		};
		
		ItemListener stoplistener = new ItemListener() {
	    	public void itemStateChanged(ItemEvent e) { 
	    		// Runs on its own thread for the same reason as the start listener: stopMonitor
	    		// polls until the stop thread completes.
	    		new Thread(){
	    			public void run(){
	    				stopMonitor("");
	    			}
	    		}.start();
	    	}
	    };	 
	    
	    final MenuItem snmpItem = new MenuItem("SNMP Manager");
	    ActionListener snmplistener = new ActionListener() { 		
	    	public void actionPerformed(ActionEvent e) { 
	    	}
	    };	 
	    final CheckboxMenuItem enableSnmpitem = new CheckboxMenuItem("Enable SNMP"); 
	    final CheckboxMenuItem timeserver = new CheckboxMenuItem("SNMP Time Server");
	    // Stores the choice in showNetSNMP and tells the local listener on port 51222 either to
	    // reload (updateVIEWPOWER) or to close all SNMP. Turning SNMP off also unchecks and
	    // disables the time server item, but leaves its stored value alone.
	    ItemListener enableSNMP = new ItemListener() {
	    	public void itemStateChanged(ItemEvent e) { 
	    		if(e.getStateChange()==ItemEvent.SELECTED){
					Config.updateProperty("showNetSNMP", "true");
					snmpItem.setEnabled(true);
					timeserver.setEnabled(true);
					timeserver.setState(Config.getBoolean("issnmptimeserver"));
					sendUdpForProperties("updateVIEWPOWER");
				}else{
					Config.updateProperty("showNetSNMP", "false");
					snmpItem.setEnabled(false);
					timeserver.setEnabled(false);
					timeserver.setState(false);
					sendUdpForProperties("closeAllSNMP");
				}
	    	}
	    };
	    ItemListener enabletimeserver = new ItemListener() {
	    	public void itemStateChanged(ItemEvent e) { 
	    		if(e.getStateChange()==ItemEvent.SELECTED){
					Config.updateProperty("issnmptimeserver", "true");
				}else{
					Config.updateProperty("issnmptimeserver", "false");
				}
	    	}
	    };
	    
		ActionListener genCertListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The certificate dialogs are Swing frames, so they are built on the event
				// dispatch thread instead of the tray menu's thread.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						(new CertificateJFrame()).setVisible(true);
					}
				});
			}
		};
		
		ActionListener loadCertListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						(new CertLoad()).setVisible(true);
					}
				});
			}
		};
		
		
	    
	    try {
			startItem = new CheckboxMenuItem("UPS監視開始");
			openMonitor=new MenuItem("モニター表示");
			// Stays disabled until refreshTrayImg sees the monitor running.
			openMonitor.setEnabled(false);
		} catch (HeadlessException e1) {
			e1.printStackTrace();
		}
  
	    stopItem = new CheckboxMenuItem("UPS監視停止"); 
		Font japaneseFont = new Font("MS UI Gothic",Font.PLAIN ,12);
		stopItem.setFont(japaneseFont);
		updateOnline=new MenuItem("Online Update");
		updateByUser=new MenuItem("Manually Update");
		updateItem=new Menu("Update");
		updateItem.add(updateOnline);
		updateItem.add(updateByUser);
		MenuItem configItem = new MenuItem("アクセス設定");
		logList=new Menu("Debug Mode");
		exitItem=new MenuItem("FeliSafeVP完全停止");
		
		certItem=new Menu("Https");
		MenuItem genCertItem=new MenuItem("Generate certificate");
		MenuItem loadCertItem=new MenuItem("Import certificate");
		certItem.add(genCertItem);
		certItem.add(loadCertItem);
		genCertItem.addActionListener(genCertListener);
		loadCertItem.addActionListener(loadCertListener);
		
		openMonitor.addActionListener(listener);
		configItem.addActionListener(configListener);
		startItem.addItemListener(startlistener);
		stopItem.addItemListener(stoplistener);
		enableSnmpitem.addItemListener(enableSNMP);
		snmpItem.addActionListener(snmplistener);
		timeserver.addItemListener(enabletimeserver);
		updateOnline.addActionListener(updateOnlinelistener);
		updateByUser.addActionListener(updateByUserlistener);
		exitItem.addActionListener(exitlistener);
		// Menu order is fixed here. The SNMP items appear only when MyConstants.USE_SNMP is set,
		// and certItem is added now and removed below when HTTPS is off.
		popup.add(startItem);	
		popup.add(stopItem); 
		if(MyConstants.USE_SNMP){
			popup.add(enableSnmpitem);
			popup.add(snmpItem);
			popup.add(timeserver);
		}
		popup.add(configItem);
		if ("Lunious".equals(MyConstants.Customized)){
		}
		addLogMenu();
		popup.add(certItem);
		popup.add(updateItem);
		popup.add(logList);
		popup.add(openMonitor);
		popup.add(exitItem);
		
		// Initial checkbox states come from the config. The listeners are already attached, but
		// CheckboxMenuItem.setState does not fire item events, so nothing is rewritten or sent
		// here.
		if (Config.getBoolean("showNetSNMP")){
			enableSnmpitem.setState(true);
			snmpItem.setEnabled(true);
			timeserver.setEnabled(true);
			timeserver.setState(Config.getBoolean("issnmptimeserver"));
		}else{
			enableSnmpitem.setState(false);
			snmpItem.setEnabled(false);
			timeserver.setEnabled(false);
		}
		
		// Only the string "false", in any letter case, hides the Https menu.
		if(Config.getString("useHttps").equalsIgnoreCase("false")){
			popup.remove(certItem);
		}
	}
	  
	public void displayMessage(String caption, String text,TrayIcon.MessageType messageType) {
		// Builds the tray on demand if it has not been built yet.
		if (trayIcon==null){
			try {
				initTray();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A caption of SERVICE_START is never shown as a balloon.
		if (!caption.equals("SERVICE_START")){
			trayIcon.displayMessage(caption, text, messageType);
		}
	}
  	public void addToSystemTray(){
	    try {
	      // Removing the icon first lets this run more than once, because SystemTray.add rejects
	      // an icon that is already present.
	      tray.remove(trayIcon);
	      tray.add(trayIcon);
	    }catch (AWTException e){
	    	e.printStackTrace();
	    }

  	}
	/**
	 * True only when Cmd reports the RMI port status as RUNNING.
	 */
	public boolean statusisruning() {
		if(Cmd.rmiportstatus()==Cmd.RUNNING){
			return true;
		}else{
			return false;
		}
	}
	private void openFile(String url){
		try {
			File file1=new File(url);
			if (!file1.exists()){
				file1.mkdirs();
			}
			if(MyConstants.IS_OS_WINDOWS){
		    	// On Windows the path is passed to rundll32's FileProtocolHandler. Elsewhere the
		    	// desktop's opener opens it.
		    	Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + file1);
		    }else{
		    	 Runtime.getRuntime().exec(new String[]{"xdg-open",file1.getAbsolutePath()});	
		    }
		} catch (Exception ex) {  
			ex.printStackTrace();
		} 
	}
	
	public void sendUdpForProperties(String cmd){
		MonitorUDPClient udp=null;
		try{
			udp=new MonitorUDPClient("127.0.0.1",51222);
			udp.send(cmd);
		}catch(Exception e){
		}finally{
			if(udp!=null){
				udp.disconnect();
			}
		}
	}
	
	public boolean isInApp() {
		return inApp;
	}
	public void setInApp(boolean inApp) {
		this.inApp = inApp;
	}
	@Override
	public void displayMessage(String message) {
		
	}
	@Override
	public void refreshMonitorNumber(int number) {
		// Repaints only when "has at least one monitor" flips, or on the first call after a start.
		// For example, counts of 3 then 5 keep the flag true and change nothing, while a later 0
		// switches to the "none" image. The app or server image set follows isInApp.
		if (isOldNumber()!=(number>0)||isFirstNumber){
			if (number>0){
				if (isInApp()){
					trayIcon.setImage(appMonitorImg);
				}else{
					trayIcon.setImage(serverMonitorImg);
				}
			}else{
				if (isInApp()){
					trayIcon.setImage(appNoneImg);
				}else{
					trayIcon.setImage(serverNoneImg);
				}
			}
			setOldNumber(number>0);
			isFirstNumber=false;
		}
	}
	@Override
	public void refreshTrayImg() {
		SystemTrayUDPClient client = null;
    	try {
    		boolean running=(Cmd.rmiportstatus()==Cmd.RUNNING);
    		// Both the icon and the menu are refreshed on a change or a forced first pass. When
    		// running, start is disabled and checked, stop is enabled and unchecked, and the
    		// monitor item is enabled; a stopped monitor gets the reverse states and the down
    		// image.
    		if ((isOldRunning()!=running)||isFirst){
    			if (running){
    				if (isInApp()){
    					trayIcon.setImage(appNoneImg);
        			}else{
        				trayIcon.setImage(serverNoneImg);
        			}
    			}else{
    				trayIcon.setImage(monitorDownImg);
    			}
    			startItem.setEnabled(!running);
    	    	stopItem.setEnabled(running);
    	    	startItem.setState(running);
    	    	stopItem.setState(!running);
    	    	openMonitor.setEnabled(running);
    	    	isFirst=false;
    			setOldRunning(running);
    		}
    		// Only a running monitor is asked for its processor number over UDP port 51222, and a
    		// new client is opened for each call.
    		if (!running) return;	
    		client = new SystemTrayUDPClient("localhost",51222);
			client.send("getProcessorNumber".getBytes("UTF-8"));	
	    } catch (Exception e) {
	    	// Failures, including a UDP error, are logged and not thrown.
	    	logger.info(e.getStackTrace());
	    } finally {
	    	if (client!=null) client.close();
	    }
	}

	public void refreshUpgrade(boolean online,boolean manually){
		updateOnline.setEnabled(online);
		updateByUser.setEnabled(manually);
	}
	/**
	 * Blocks the calling thread, polling once a second, until the start thread reports completion;
	 * the menu listener therefore calls it from a background thread.
	 */
	public void startMonitor(String mark){
		displayMessage("Monitor is starting...","Please wait...",TrayIcon.MessageType.INFO);
		StartMonitorThread startMonitor=new StartMonitorThread();
		// NOTEXIST: the service is not installed, so the monitor runs as an application
		if (Cmd.serverstatus()==Cmd.NOTEXIST){
			setInApp(true);
		}else{
			setInApp(false);
		}
		// A mark of "updatePort", in any letter case, tells the start thread to apply the port
		// update; any other mark, including "", does not.
		if(mark.equalsIgnoreCase("updatePort")){
			startMonitor.setUpdatePort(true);
		}else{
			startMonitor.setUpdatePort(false);
		}
		startMonitor.setApp(inApp);
		startMonitor.start();
		// Makes the next refreshMonitorNumber call repaint even if the monitor count flag matches
		// the old one.
		isFirstNumber=true;
		while(!startMonitor.isComplete()){
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only the enabled states change here; refreshTrayImg sets the checkbox states later.
		setStartStop(false,true);
	}

	public void stopMonitor(String mark){
		boolean isUpdatePort=false;
		// The "exit" mark stops the daemon before the stop thread runs; "updatePort" passes the
		// port update flag to the stop thread.
		if(mark.equalsIgnoreCase("exit")){
			Cmd.stopDaemon();
			displayMessage("Monitor is exiting...","Please wait...",TrayIcon.MessageType.INFO);
		}else if(mark.equalsIgnoreCase("updatePort")){
			displayMessage("Monitor is stopping...","Please wait...",TrayIcon.MessageType.INFO);
			isUpdatePort=true;
		}else{
			displayMessage("Monitor is stopping...","Please wait...",TrayIcon.MessageType.INFO);
		}
		StopMonitorThread stop=new StopMonitorThread();
		// Same service check as in startMonitor: NOTEXIST means the monitor runs as an application.
		if (Cmd.serverstatus()==Cmd.NOTEXIST){
			setInApp(true);
		}else{
			setInApp(false);
		}
		stop.setApp(inApp);
		stop.setUpdatePort(isUpdatePort);
		stop.start();
		// Makes the next refreshTrayImg call repaint the icon and menu.
		isFirst=true;
		// Polls once a second until the stop thread completes, ignoring interrupts, so the caller
		// stays blocked until then.
		while(!stop.isComplete()){
			try {
				Thread.sleep(1000);
		   	} catch (Exception e){
		
		   	}
		}
		setStartStop(true,false);
	}

	/**
	 * Changes only whether the two items are enabled, not their checked state.
	 */
	public void setStartStop(boolean start,boolean stop){
    	startItem.setEnabled(start);
    	stopItem.setEnabled(stop);
	}
	public static void main(String[] args) {
	}
	
	@Override
	public void setHTTPS(boolean https) {
		
	}
}
