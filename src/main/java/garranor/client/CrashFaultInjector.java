package garranor.client;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Kills application servers on remote machines to simulate
 * server crash failures.
 */

public class CrashFaultInjector {

  private static String uid;
  private static Vector serverList = new Vector();
  private static Properties props;

  /**
   * Initialize a log4j logger.
   */
  protected static Logger log = Logger.getLogger("garranor.client.CrashFaultInjector");

/**
 * Kills the server defined with the machineName
 * - assumes that UID is logged in to other computer properly with public
 *   keys
 * - uses xargs and grep to kill a process based on some search criteria
 *
 * @param machineName The server to attempt to remotely kill
 * @param uid The UNIX user id of the account logging on
 */
  public static boolean killServer(String machineName, String uid)
  {
    Runtime r = Runtime.getRuntime();
    Process p = null;
    // Runtime.exec(String) splits the command on whitespace and starts no local shell, so ssh
    // receives the pipes and quotes and the remote shell parses them. Every java process whose ps
    // line also contains jboss and team1, and not grep, is killed.
    String cmd = "ssh " + uid + "@" + machineName + " ps -eaf | grep java | grep jboss | grep team1 "
      + "| grep -v grep | awk '{print $2}' | xargs kill -9";
    try {
      p = r.exec(cmd);
      // The exit status is that of ssh, which passes on the status of the remote pipeline.
      if (p.waitFor() != 0) {
        log.log(Level.ERROR, "killServer encountered a problem.\n" +machineName + "may not have shut down...");
        return false;
      }
    } catch (Exception e) {
      log.log(Level.ERROR, "killServer caught an exception...\n");
      return false;
    } finally {
      if (p != null)
        p.destroy();
    }
    return true;
	
  }
  /**
   * Loops until the user types X (exact, case-sensitive) and returns -1, or enters a number from 0
   * to serverList.size()-1 and returns that index.
   */
  private static int mainMenu()
  {
    boolean err = true;
    String userChoice = "";
    int checkChoice = -1;
    
    while (err)
    {
    
      System.out.println("\nChoose one of the servers below to kill\n");
      for (int i = 0; i < serverList.size(); i++)
	System.out.println("Server " + i + ": " + serverList.elementAt(i));
    
      System.out.print("\n\nEnter the number of your choice to kill a server,\n [X] to exit,\n Then press return >> ");
      BufferedReader terminalReader = new BufferedReader(new InputStreamReader(System.in));
	
      try {   
	userChoice = terminalReader.readLine();
      } catch (IOException ioError) { log.log(Level.ERROR, "Error readking user input in CrashFaultInjector menu");}
      if (userChoice.equals("X"))
	return -1; 
      try {
	checkChoice = (new Integer(userChoice)).intValue();
      } catch (NumberFormatException NFerror) { System.out.println("Improper input.  please try again."); }
      // -1 also marks input that could not be parsed, so typing -1 just prompts again.
      if (checkChoice!=-1)
	if (checkChoice >= 0 && checkChoice < serverList.size())
	  err = false;
	else System.out.println("Invalid input");
    }
    return checkChoice;
  }

  public static void main(String[] args)
    {

      DOMConfigurator.configure("log4j.xml");
  
      props = new Properties();
      try (FileInputStream propsFile = new FileInputStream("deployment.properties")) {
	props.load(propsFile);
      } catch (IOException e) {
	log.log(Level.ERROR, "I/O Error reading server deployment.properties files for killServer.");
	System.out.println("File not found.  terminating Injector.");
	System.exit(0);
      }
      

      // Keys are host names and values are list positions, e.g. a line hostA=0 puts hostA at index
      // 0. A non-numeric value throws NumberFormatException and ends main. A repeated index keeps
      // the host read last, and skipped indexes stay null.
      Enumeration keyEnum = props.propertyNames();
      System.out.println("Enumerating");
      while (keyEnum.hasMoreElements()) {
	String serverLoc = (String)keyEnum.nextElement();
	int listIndex = new Integer(props.getProperty(serverLoc)).intValue();
	// entries may arrive in any order, so grow the list to hold this index
	if (serverList.size() <= listIndex)
	  serverList.setSize(listIndex + 1);
	serverList.set(listIndex, serverLoc);
	System.out.println("shibby");
      }

      uid = "pqadmin";
      // -2 only lets the loop start; mainMenu never returns it.
      int serverIndex = -2;
      while (serverIndex != -1)
      {
	serverIndex = mainMenu();
	if (serverIndex != -1)
	{
	
	  String machineName = (String)serverList.elementAt(serverIndex);
	  killServer(machineName, uid);
	}
	else System.exit(0);
      }
    }

}
