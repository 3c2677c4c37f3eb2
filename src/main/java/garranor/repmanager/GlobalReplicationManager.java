/*
 * Reads serverlist.props, starts one ReplicationManager thread per listed server, then runs a
 * console menu on the calling thread until a stop option is chosen. Each manager gets this object
 * as a back-reference and the shared check period, and a manager restarting its server calls
 * getOtherStockCache here to fetch state from a live peer. setup must fill managers before the
 * menu, setCheckPeriod or getOtherStockCache use the list.
 */
package garranor.repmanager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

import garranor.common.StockCache;
import garranor.common.StockInfo;
import garranor.ejb.StateReplicator;

public class GlobalReplicationManager implements Runnable {

  protected static Logger log;

  /**
   * Seconds between checks; each manager sleeps 1000 times this many milliseconds per loop.
   */
  protected int sleepPeriod = 60;
  protected int numServers = 0;

  /**
   * Holds ReplicationManager threads in property-enumeration order; it stays null until setup
   * runs.
   */
  protected ArrayList managers;
  protected boolean stopping = false;

  public GlobalReplicationManager(int period) {
    if(log == null) {
      log = Logger.getLogger(getClass().getName());
    }
    sleepPeriod = period;
  }

  public static void main(String[] args) {
    DOMConfigurator.configure("log4j.xml");

    if(args.length < 1) {
      usage();
      return;
    }
    
    // A non-numeric argument throws NumberFormatException here, before any manager starts.
    int checkPeriod = Integer.parseInt(args[0]);

    GlobalReplicationManager grm = new GlobalReplicationManager(checkPeriod);
    // run is called directly rather than through a Thread, so the menu occupies the main thread.
    grm.run();
  }

  protected static void usage() {
    System.out.println("Usage: GlobalReplicationManager checkPeriod");
    System.out.println("checkPeriod -- number of seconds to sleep between checking on the servers");
  }

  public void run() {
    int i;
    String choice;
    BufferedReader in;


    log.debug("setting up managers");
    setup();

    while(!stopping) {
      log.debug("in menu loop");

      System.out.println("Options:");
      System.out.println("1) Halt Replication Managers (includes global)");
      System.out.println("2) Shutdown all servers (and replication managers)");
      System.out.println("3) Shutdown everything (excludes JNDI)");
      System.out.println("4) Shutdown one server:");
      try {
	  // Read the users choice
	  in = new BufferedReader(new InputStreamReader(System.in));
	  choice = in.readLine();

	  // An empty line skips the switch and the menu is printed again.
	  if( choice.length() > 0 ) {

	      switch(choice.charAt(0)) {
	      case '1':
		  stopManagers(false);
		  break;
	      case '2':
		  stopManagers(true);
		  break;
	      case '3':
		  // Not yet implemented
		  System.out.println("not yet implemented.  sorry");
		  break;
	      // Servers are listed from 1, so input c selects index c-1; entering 2 picks
	      // managers.get(1), while 0 or a number past the end throws IndexOutOfBoundsException and
	      // prints Invalid input.
	      case '4':
		  for(i = 0; i < managers.size(); i++) {
		      ReplicationManager rm = (ReplicationManager)managers.get(i);
		      System.out.println((i+1) + ") " + rm.getServerName());
		  }
		  choice = in.readLine();
		  int c = Integer.parseInt(choice);
		  ReplicationManager rm = (ReplicationManager)managers.get(c-1);
		  rm.haltServer();
		  break;
	      default:
	      }
	  }
      } catch (IOException ioe) {
	  log.warn(ioe.toString(), ioe);
      } catch (NumberFormatException | IndexOutOfBoundsException badChoice) {
	  System.out.println("Invalid input");
      }
      // Yields once per menu pass; the loop ends only after stopManagers sets stopping.
      Thread.yield();
    }
  } // run()

  /**
   * Sets up the managers
   */
  protected void setup() {
    Properties props = new Properties();
    // If the file cannot be read the error is logged and props stays empty, so no managers start
    // and numServers becomes 0.
    try (FileInputStream propsFile = new FileInputStream("serverlist.props")) {
      props.load(propsFile);
    } catch(IOException ioe) {
      log.error("Error loading properties: " + ioe, ioe);
    }

    log.debug("Reading properties");
    managers = new ArrayList();

    Enumeration keyEnum = props.propertyNames();
    while (keyEnum.hasMoreElements()) {
      String serverLoc = (String)keyEnum.nextElement();
      // Each key is a host name and its value the integer server id, which the manager uses to
      // build its JNDI lookup name.
      int serverId = new Integer(props.getProperty(serverLoc)).intValue();

      // create manager
      ReplicationManager rm = new ReplicationManager(serverId, serverLoc, getCheckPeriod(), this);
      // set any arguments
      rm.setCheckPeriod(getCheckPeriod());
      rm.setUID("pqadmin");
      // add it to the server list
      managers.add(rm);

      log.debug("starting manager: " + serverId + " on: " + serverLoc);
      // and start it
      rm.start();
    }

    // Recorded once, after every manager has been started.
    setNumServers(managers.size());

    log.debug("Launched all servers");

  } // setup
  
  /**
   * With halting true each watched server is killed before its manager stops; otherwise only the
   * manager loop stops. The interrupt wakes a sleeping manager so it sees its stopping flag now
   * instead of after a full check period.
   */
  protected void stopManagers(boolean halting) {
      for(int i = 0; i < managers.size(); i++) {
        ReplicationManager rm = (ReplicationManager)managers.get(i);
        if( halting ) {
          log.info("Halting rep manager " + i );
          rm.halt();
        }
        else {
          log.info("Stopping rep manager " + i );
          rm.stopManager();
        }
        rm.interrupt();
      }
      stopping = true;
  } // stopManagers

  /** Get/Set the number of servers present in the cluster.
  */
  private void setNumServers(int num) {
    numServers = num;
  }
  
  public int getNumServers() {
    return numServers;
  }

  /**
   * Get how often the global replication manager is checking on servers
   */
  public int getCheckPeriod() {
    return sleepPeriod;
  }

  /**
   * Set how often the global replication manager will check on servers
   */
  public void setCheckPeriod(int secs) {
    // The new period reaches every existing manager, so this needs setup to have run first.
    sleepPeriod = secs;

    // Apply to all servers!
    for(int i = 0; i < managers.size(); i++) {
      ReplicationManager rm = (ReplicationManager)managers.get(i);
      rm.setCheckPeriod(secs);
    }
  }
  
  /** 
   * Gets the stock cache from the first server that is alive
   */
  public StockCache getOtherStockCache(int serverId) {
    // isServerAlive becomes true when a ping answers or a restart has initialised a cache. The
    // manager asking here is still mid-restart, so it is passed over. Returns null when no live
    // server answers.
    Iterator it = managers.iterator();
    ReplicationManager manager = null;
    
    while( it.hasNext() ) {
      manager = (ReplicationManager)it.next();
      // Get the stock cache
      StateReplicator replicator = manager.getReplicator();
      // Managers that are not alive or have no replicator are passed over, and a RemoteException
      // moves on to the next manager.
      if( manager.isServerAlive() && replicator != null ) {
        try {
          StockCache cache = replicator.getStockCache();
          log.debug("Got cache from: " + manager.getServerName());
          outputCache(cache);
          return cache;
        } catch( RemoteException re ) {
          log.error("Could not get stock cache from server " +
                      manager.getServerId() + "(" + manager.getServerName() + ")" );
          // keep trying!!!
        }
      } // if alive
    } // while locating an alive cache

    return null;
  }

  /**
   * Logs each StockInfo at debug level; for a null cache only the first line is logged.
   */
  public static void outputCache(StockCache cache) {
    log.debug("got cache: " + cache);
    if( cache != null ) {
      Collection stocks = cache.getInternalCache().values();
      Iterator i = stocks.iterator();
      while( i.hasNext() ) {
        StockInfo si = (StockInfo)i.next();
        log.debug(si.toString());
      }
    }
  }
  
}
