package garranor.repmanager;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.CommunicationException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;

import garranor.client.CrashFaultInjector;
import garranor.common.StockCache;
import garranor.ejb.StateReplicator;
import garranor.ejb.StateReplicatorHome;

/**
 * One thread per watched server. It pings the server every check period. After a failed bind or
 * ping it kills the server over ssh, restarts it and seeds its cache from another live server.
 */
public class ReplicationManager extends Thread {

  StateReplicator stateReplicator = null;

  protected int serverWatchedId;
  protected int sleepPeriod = 60;
  /**
   * Seconds startServer waits before its first rebind attempt.
   */
  protected int wakeUpTime = 80;
  protected long startWakeUp;
  protected boolean starting;
  protected boolean stopping = false;
  protected int numClients = 0;
  protected String serverName;
  protected String uid;
  protected Logger log;
  protected GlobalReplicationManager grm = null;
  protected boolean isServerAlive = false;

  /**
   * Location of jboss server (on system -- not virtual machine)  Needs to be in correct directory
   */
  protected static String jboss = "/afs/ece/class/ece841/public_html/team1/jboss-3.0.4_tomcat-4.1.12";

  /**
   * Creates a new ReplicationManager to check a server every
   * checkPeriod seconds.
   */
  public ReplicationManager(int serverID, String name, int checkPeriod, GlobalReplicationManager grm) {
    super();
    log = Logger.getLogger(getClass().getName() + ":" + name);
    log.info("built for " + name);
    serverWatchedId = serverID;

    setCheckPeriod(checkPeriod);
    setServerName(name);
    this.grm = grm;
  }

  /**
   * Attempts to bind to the server, and returns true if successful
   * Returns false if bind failed (creates the error output inside this function).
   */
  public boolean bindServer(boolean restart) {
    log.debug("binding to state rep bean.");
    // e.g. server id 3 looks up "ejb/garranor/StateReplicator_3".
    String homeName = "ejb/garranor/StateReplicator_" + serverWatchedId;
    
    try {
      // locate our state rep. bean
      InitialContext initialContext = new InitialContext();
      Object objRef = initialContext.lookup(homeName);
      StateReplicatorHome replicatorHome = (StateReplicatorHome)PortableRemoteObject.narrow(objRef, StateReplicatorHome.class);

      // create a local reference to the state rep. bean
      stateReplicator = replicatorHome.create();
      return true;
    } catch( CommunicationException ce ) {
      log.error("Caught a communication exception! " + ce.toString(), ce);
      log.error("there's no JNDI server! -- I don't handle this!");
      // restart is false when called from startServer's retry loop, so a failed rebind there does
      // not start another kill and restart.
      if( restart ) {
        // Try restarting locally to see if the server will become alive
        haltServer();
        startServer();
      }
    } catch( NamingException ne ) {
      log.error("Caught a naming exception! " + ne.toString(), ne);
      log.error("I will halt and restart the server");
      if( restart ) {
        haltServer();
        startServer();
      }
    } catch( ClassCastException cce ) {
      // Class cast and create failures never restart the server. The next pass of run tries
      // binding again after a check period.
      log.error("Caught a class cast exception! (bind)" + cce.toString());
    } catch( CreateException ce ) {
      log.error("Caught a create exception! (bind)" + ce.toString());
    } catch( RemoteException re ) {
      log.error("Caught a remote exception! (bind) " + re.toString());
      log.error("I will halt and restart the server");
      if( restart ) {
        haltServer();
        startServer();
      }
    }
    // A null replicator is what makes run try to bind again.
    stateReplicator = null;
    return false;
  }

  /**
   * Sets up the replicator for the server
   * and is used to run any server commands, etc.
   * Things are watched every checkPeriod seconds
   */
  public void run() {
    log.debug("launched");
    while( !stopping ) {
      if( stateReplicator == null ) {
        bindServer(true);
      }
      else {
        // try and ping the server
        try {
          log.debug("pinging server");
          // Any exception here, not only RemoteException, counts as a dead server.
          numClients = stateReplicator.ping();
          isServerAlive = true;
          log.debug("server has " + numClients + " clients attached.");
        } catch( Exception e ) {
          isServerAlive = false;
          log.error("my server (" + serverWatchedId + " / " + serverName + ") is dead!" );
          haltServer();
          stateReplicator = null;
          startServer();
        }
      }

      try {
        // The period is in seconds. An interrupt ends the sleep early, and the loop condition
        // decides what happens next.
        this.sleep(1000 * getCheckPeriod() );
      } catch( InterruptedException ie ) {
        // Do nothing.  If we are stopping or halting the while loop
        // condition will catch it, and if not we will keep on keeping on.
      }
    } // while
  } // run
  
  /** Stops the manager from running
  */
  public void stopManager() {
    stopping = true;
  }
  
  /**
   * Stops the manager and halts the server.
   */
  public void halt() {
    haltServer();
    stopManager();
  }

  /**
   * Method to fire off an exec call and start the remote session.
   */
  protected void startServer() {
    Process process = null;
    try {
      // The redirect is parsed by the remote shell, so the log is written on the server machine.
      String cmd = "ssh " + uid + "@" + serverName + " " + jboss + "/bin/run.sh > /tmp/output.log";
      log.info("starting server -- " + cmd);
      process = Runtime.getRuntime().exec(cmd);
      
      log.debug("going to wait for server to wake up");
      this.sleep(1000 * wakeUpTime);
      log.info(serverName + " should be awake by now");
      // see if we can finally bind
      
      for( int i = 0; i < 5 && stateReplicator == null; i++ ) {
        log.debug("trying rebind " + i );
        bindServer(false);
        log.debug("finish rebind " + i );
        if( stateReplicator == null ) {
          this.sleep( (1000 * wakeUpTime) / 5 );
        }
      }
      
      if( stateReplicator == null ) {
        log.warn("didn't rebind, I'm exiting startServer.  We'll restart next time");
        // Ok, I guess not then.  I'll just do nothing, and be revived the next time around
      }
      else {
        // Ok!  We're ready to give it a cache!
        StockCache cache = grm.getOtherStockCache(serverWatchedId);
        log.debug("cache output for " + getServerName());
        GlobalReplicationManager.outputCache(cache);
        stateReplicator.initializeCache(cache);
        log.debug("initialized cache");
        
        // Assume that we are up and running!
        isServerAlive = true;
      }
    } catch( InterruptedException ie ) {
      log.warn("startServer interrupted: " + ie.toString(), ie);
    } catch( IOException ioe ) {
      log.error("exec failed " + ioe.toString(), ioe);
    }
  }

  /**
   * Sets the utility to wait this long for the server to wake up.
   * This means, that when it is woken up, it'll sleep for this long and then try to bind.
   *
   * @param t The number of seconds to wait
   */
  public void setWakeUpTime(int t) {
    wakeUpTime = t;
  }

  /**
   * Kills the watched server.
   */
  protected void haltServer() {
		// The server is marked dead before the kill, so getOtherStockCache stops choosing it while
		// it restarts. The kill result is not checked.
		isServerAlive = false;
    CrashFaultInjector.killServer(serverName, uid);
  }

  /**
   * Get the number of seconds we are waiting between checks on the server.
   */
  public int getCheckPeriod() {
    return sleepPeriod;
  }

  /**
   * Set the number of seconds to wait before checking on the server
   */
  public void setCheckPeriod(int secs) {
    sleepPeriod = secs;
  }

  /**
   * Get the number of clients currently holding onto the server (as per last ping)
   */
  public int getNumClients() {
    return numClients;
  }

  /**
   * Set the user id used to log on to the server machine.
   */
  public void setUID(String id) {
    uid = id;
  }

  /**
   * Set the server name we're watching
   */
  public void setServerName(String n) {
    serverName = n;
  }

  /**
   * Gets the name of the server we're watching
   */
  public String getServerName() {
    return serverName;
  }
  
  /** 
   * Gets the id of the server we're watching
   */
  public int getServerId() {
    return serverWatchedId;
  }
  
  /**
   * Returns if the server is alive or not
   */
  public boolean isServerAlive() {
    return isServerAlive;
  }

  /** returns the replicator to use
  */
  public StateReplicator getReplicator() {
    return stateReplicator;
  }

}
