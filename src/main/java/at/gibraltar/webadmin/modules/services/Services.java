package at.gibraltar.webadmin.modules.services;

import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.EventListener;
import at.gibraltar.webadmin.base.modules.ModuleInterface;
import at.gibraltar.webadmin.base.modules.VetoException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;

import java.util.LinkedList;
import java.util.Vector;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

public class Services
    implements ModuleInterface, EventListener {

  /**
   * Each constant is an init script name. Start, stop, restart and status run it as the config dir
   * plus "init.d/" plus the name plus the action.
   */
  public final static String IPSEC_SERVICE = "ipsec";
  public static final String POSTFIX_SERVICE = "postfix";
  public static final String PPTP_SERVICE = "pptpd";
  public static final String DHCP_SERVICE = "dhcp3-server";
  public static final String SSL_SERVICE = "inetd";
  public final static String FTP_PROXY_SERVICE = "ftp-proxy";
  public final static String JETTY_SERVICE = "jetty";
  public final static String AMAVIS_SERVICE = "amavis";
  public final static String PSAD_SERVICE = "psad";
  public final static String CLAMAV_SERVICE = "clamav-daemon";
  public final static String KASPERSKY_SERVICE = "kav";
  public final static String SQUID_SERVICE = "squid";
  public final static String P3SCAN_SERVICE = "p3scan";
  public final static String DYNDNS_SERVICE = "ddclient";
  public final static String L2TP_SERVICE = "l2tpd";
  public final static String HEARTBEAT_SERVICE = "heartbeat";
  public final static String FTP_PROXY_OUTGOING_SERVICE ="frox";
  public final static String DAEMON_TOOLS_SERVICE ="daemontools";

  /**
   * Shared by every caller. restartService runs stop and then start for these names instead of a
   * single restart.
   */
  private static LinkedList restartErrorList = new LinkedList();
  static {
    restartErrorList.add(P3SCAN_SERVICE);
    restartErrorList.add(AMAVIS_SERVICE);
  }


  /**
   * Set on every saveServices call, so an instance keeps the last save's visible list until the
   * next one.
   */
  private LinkedList content;

  /**
   * Rebuilt empty on every saveServices call. It holds only the services whose requested boot
   * state differs from the stored one.
   */
  private Vector change;

  /**
   * Pairs an init script name with the boot state requested for it on the form.
   */
  class ServiceInfo
  {
    public String skript;
    public int state;

    public ServiceInfo(String skript, int state)
    {
      this.skript = skript;
      this.state = state;
    }
  }
  /* (non-Javadoc)
 * @see at.gibraltar.webadmin.base.modules.ModuleInterface#getExportData(java.lang.String, at.gibraltar.webadmin.base.navi.ControlInfo)
 */
    public DatatypeHandler[][] getExportData(String type, ControlInfo ci) throws
        MultiplicityException,
        ElementNotFoundException,
        SyntaxException,
        SemanticException,
        IOException,
        ConfigFileException,
        ForbiddenCommandException,
        JDOMException,
        LanguageElemNotFoundException {
      // A null result means there is no export data.
      return null; // this module doesnt export anything
    }
  /* (non-Javadoc)
 * @see at.gibraltar.webadmin.base.modules.ModuleInterface#isConfigured(at.gibraltar.webadmin.base.navi.ControlInfo)
 */
    public boolean isConfigured(ControlInfo controlInfo) {
      //FIXME: implement configuration-wizard
      return true;
    }
  /* (non-Javadoc)
 * @see at.gibraltar.webadmin.base.modules.EventListener#event(java.lang.String, java.lang.String, com.sun.java.util.collections.LinkedList, at.gibraltar.webadmin.base.navi.ControlInfo)
 */
    public void event(String eventGroup,
                      String eventID,
                      LinkedList eventExtra, ControlInfo cinfo) throws VetoException {
        // Only logs the event. It never throws VetoException, so it never blocks an event.
        Debug.println("Services.event " + eventGroup + " - " + eventID);
    }

    /**
     * This method handles the save button-pressed action.
     * The method has to change the  boot state of all services.
     *
     * @param ch CommonServicesConfigHandler
     * @param request HttpServletRequest
     * @param ci ControlInfo
     * @throws IOException
     * @return boolean
     */
    public boolean saveServices(CommonServicesConfigHandler ch,
                                HttpServletRequest request,
                                ControlInfo ci) throws IOException, UnknownServiceStateException {

        int visState;
        ServiceObject serveObj;

        // Position i in this list must match radio group i+1 on the form.
        this.content = ch.getVisibleContent();
        this.change = new Vector();

        // compare the service states to the displayed values and remember those which have changed
        for(int i=0; i < ch.getNbServices(); i++) {
            serveObj = (ServiceObject)this.content.get(i);
            // Reads the parameter "serviceOnOffRadio_1_<i+1>", so i=0 reads
            // "serviceOnOffRadio_1_1". A missing or non-numeric value throws
            // NumberFormatException, and then nothing is committed.
            visState = new Integer( request.getParameter("serviceOnOffRadio_"+1+"_"+(i+1))).intValue();
            if(serveObj.getAutomatictBootState() != visState) {
                change.add(new ServiceInfo(serveObj.getSkriptName(), visState));
            }
        }
        // The all-services list is searched, not the visible one. Every entry with a matching
        // script name is updated, including duplicates.
        LinkedList services = ch.getAllServices();
        //write new services states to all-services file
        for(int k=0; k < services.size(); k++) {
             serveObj = (ServiceObject)services.get(k);
             for(int l=0; l < this.change.size(); l++) {
                ServiceInfo ser = (ServiceInfo)this.change.elementAt(l);
                 if(ser.skript.equals(serveObj.getSkriptName()))  {
                        // The state is set before createLine, so the rewritten line at getLineNb
                        // carries the new state.
                        serveObj.setAutomaticBootState(ser.state);
                        ch.replaceLine(serveObj.getLineNb(), serveObj.createLine());
                 }
             }
        }
        //write it to disk
        ch.commit(ci);
        // Always true. Failures surface only as exceptions.
        return true;
    }

    /**
     * This method checks the "running state" of a service.
     *
     * @param service String
     * @param ci ControlInfo
     * @throws ForbiddenCommandException
     * @throws ExitCodeException
     * @throws IOException
     * @throws ConfigFileException
     * @throws JDOMException
     * @return boolean
     */
    public static boolean isRunning(String service, ControlInfo ci) throws
        ForbiddenCommandException, ExitCodeException, IOException, ConfigFileException, JDOMException
    {
      // On Windows no command runs and the service always counts as running.
      if(!OperatingSystemInfo.isOSWindows()) {
        try
        {
          // The status action's exit code decides the result. A nonzero exit shows up as
          // ExitCodeException and gives false. Other exceptions propagate.
          Command.executeCommand(ConfigFile.getConfigDir()+"init.d/"+service+" status", false, ci, null);
          return true;
        }
        catch(ExitCodeException e)
        {
          return false;
        }
      } else {
        //FIXME: implement for windows
        return true;
      }
    }

    /**
     * This method starts the service.
     *
     * @param service String
     * @param ci ControlInfo
     * @throws ConfigFileException
     * @throws ExitCodeException
     * @throws ForbiddenCommandException
     * @throws IOException
     * @throws ConfigFileException
     */
    public static void startService(String service, ControlInfo ci) throws
        ConfigFileException, ExitCodeException, ForbiddenCommandException, IOException, ConfigFileException {
        // On Windows this only logs, and the service is not started.
        if(!OperatingSystemInfo.isOSWindows()) {
          Command.executeCommand(ConfigFile.getConfigDir() + "init.d/" + service + " start",
                               true, ci, null);
        } else {
          Debug.println("executing /etc/initd.d"+service+" start");
        }
    }

    /**
     * This method stops the service.
     *
     * @param service String
     * @param ci ControlInfo
     * @throws ConfigFileException
     * @throws ExitCodeException
     * @throws ForbiddenCommandException
     * @throws IOException
     * @throws ConfigFileException
     */
    public static void stopService(String service, ControlInfo ci) throws
        ConfigFileException, ExitCodeException, ForbiddenCommandException, IOException, ConfigFileException {
        // On Windows this only logs, and the service is not stopped.
        if(!OperatingSystemInfo.isOSWindows()) {
          Command.executeCommand(ConfigFile.getConfigDir() + "init.d/" + service + " stop",
              true, ci, null);
        } else {
          Debug.println("executing /etc/init.d"+service+" stop");
        }
    }

    /**
     * This method restarts the service.
     *
     * @param service String
     * @param ci ControlInfo
     * @param forceRestart boolean  true -> restarts service also if the service is stoppped (down)
     * @throws JDOMException
     * @throws ConfigFileException
     * @throws ExitCodeException
     * @throws ForbiddenCommandException
     * @throws IOException
     * @throws ConfigFileException
     */
    public static void restartService(String service, ControlInfo ci, boolean forceRestart) throws
        JDOMException, ConfigFileException, ExitCodeException, ForbiddenCommandException, IOException, ConfigFileException {

        boolean wasRunning = false;

        // With forceRestart set, the status check is skipped and the restart runs anyway. Without
        // it, a stopped service stays stopped.
        if (!forceRestart) {
            wasRunning = isRunning(service, ci);
        }

        if(!OperatingSystemInfo.isOSWindows()) {
          if (wasRunning || forceRestart) {
              if (!restartErrorList.contains(service)) {
                  Command.executeCommand(ConfigFile.getConfigDir() + "init.d/" + service +
                                         " restart",
                                         true, ci, null);
              } else {
                  // services in restartErrorList are stopped and started separately
                  Command.executeCommand(ConfigFile.getConfigDir() + "init.d/" + service + " stop",
                                         true, ci, null);
                  // If the stop command throws, start is not run and the service may stay down.
                  Command.executeCommand(ConfigFile.getConfigDir() + "init.d/" + service + " start",
                                         true, ci, null);
              }
          }
        } else {
          // On Windows the same branching is only logged.
          if (!restartErrorList.contains(service)) {
            Debug.println("executing /etc/initd.d/"+service+" restart");
          } else {
            // services in restartErrorList are stopped and started separately
            Debug.println("executing /etc/initd.d/"+service+" stop");
            Debug.println("executing /etc/initd.d/"+service+" start");
          }
        }
    }

    /**
     * This method changes the boot state of a service which is specified by it's script-name.
     * (e.q.: AMAVIS_SERVICE)
     *
     * @param ci ControlInfo
     * @param skript String - the skript name
     * @param bootup boolean - true = startup at boot, false - don't startup at boot
     * @throws ElementNotFoundException
     * @throws MultiplicityException
     * @throws IOException
     * @throws ConfigFileException
     * @throws JDOMException
     */
    public static void changeBootupState(ControlInfo ci,
                                         String skript, boolean bootup) throws ElementNotFoundException,
        MultiplicityException, IOException, ConfigFileException, JDOMException,
        LanguageElemNotFoundException {

        // An entry of the boot config counts when its command is the script, e.g. /etc/init.d/kav
        // for kav (not /etc/init.d/kavmonitor).
        String str;

        // A new handler per call, whose changes reach disk only through the commit at the end.
        CommonServicesConfigHandler ch = new CommonServicesConfigHandler(ci);

        Vector vec = ch.getAllContent();
        for(int i=0; i < vec.size(); i++) {
            str = (String)vec.get(i);
            if(str.trim().endsWith("/" + skript)) {
                if(bootup) { // on
                    // Turning a service on strips everything up to and including the first "#",
                    // e.g. "#x ipsec" becomes "x ipsec". Lines already active are not touched.
                    if(ch.isComment(str, "#")) {
                        ch.replaceLine(str, str.substring(str.indexOf("#")+1));
                    }
                } else { // off
                    // Turning a service off prefixes "#" only to active lines, so calling this
                    // twice does not stack "#" signs.
                    if(!ch.isComment(str, "#")) {
                        ch.replaceLine(str, "#"+str);
                    }
                }
            }
        }
        // Writes all replaced lines at once. If no line matched, the content is unchanged.
        ch.commit(ci);
    }

}
