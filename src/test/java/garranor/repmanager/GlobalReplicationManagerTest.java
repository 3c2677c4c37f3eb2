/*
 * Tests the replication managers against the two-server cluster. Before each test both servers
 * start and each cache is replaced with one stock; after it System.in is restored, any managers
 * are stopped and joined, and the cluster is killed. The tests drive setup and a server kill
 * directly, drive the console menu through a pipe set as System.in, and check that binding fails
 * for an unbound name or an unreachable naming server.
 */
package garranor.repmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.naming.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import garranor.Cluster;
import garranor.client.CrashFaultInjector;
import garranor.common.StockCache;
import garranor.common.StockInfo;

/**
 * GlobalReplicationManager and its ReplicationManagers against the stand-ins: hostA's server
 * (id 0) starts holding AAA, hostB's (id 1) BBB.
 */
public class GlobalReplicationManagerTest {

  private static final String[] STOCKS = {"AAA", "BBB"};
  private final InputStream console = System.in;
  private GlobalReplicationManager grm;

  @Before
  public void startServers() throws Exception {
    Cluster.start();
    for( int id = 0; id < STOCKS.length; id++ ) {
      StockCache cache = new StockCache();
      // Server 0 gets AAA at 10 and server 1 BBB at 11, so a stock shows which server it came
      // from.
      cache.getInternalCache().put(STOCKS[id], new StockInfo(STOCKS[id], 10 + id));
      Cluster.replicator(id).initializeCache(cache);
    }
  }

  @After
  public void stopAll() throws Exception {
    System.setIn(console);
    if( grm != null && grm.managers != null ) {
      grm.stopManagers(false);
      for( Object rm : grm.managers ) {
        ((ReplicationManager)rm).join(10000);
      }
    }
    Cluster.stop();
  }

  private static boolean holds(int id, String symbol) {
    try {
      // Any failure reads as false, so a server that is down or restarting just doesn't hold the
      // stock yet.
      return Cluster.replicator(id).getStockCache().getInternalCache().containsKey(symbol);
    } catch( Exception e ) {
      return false;
    }
  }

  private void shortenWakeUp() {
    for( Object rm : grm.managers ) {
      ((ReplicationManager)rm).setWakeUpTime(3);
    }
  }

  /** Starts grm's menu on its own thread, reading the lines written to the returned stream. */
  private PrintStream startMenu(int period) throws Exception {
    PipedOutputStream typed = new PipedOutputStream();
    // Set before the menu thread starts, so its reads come from this pipe.
    System.setIn(new PipedInputStream(typed));
    grm = new GlobalReplicationManager(period);
    new Thread(grm).start();
    Cluster.await("the managers are bound", () -> grm.getNumServers() == 2
        && ((ReplicationManager)grm.managers.get(0)).getReplicator() != null
        && ((ReplicationManager)grm.managers.get(1)).getReplicator() != null);
    shortenWakeUp();
    return new PrintStream(typed, true);
  }

  @Test(timeout = 120000)
  public void restartedServerGetsTheLiveServersStocks() throws Exception {
    grm = new GlobalReplicationManager(1);
    grm.setup();
    shortenWakeUp();
    // Per the wait's message, a positive client count shows each manager has pinged its server
    // before hostA is killed.
    Cluster.await("both servers are pinged", () -> ((ReplicationManager)grm.managers.get(0)).getNumClients() > 0
        && ((ReplicationManager)grm.managers.get(1)).getNumClients() > 0);

    CrashFaultInjector.killServer("hostA", "pqadmin");
    Cluster.await("hostA's restarted server holds hostB's stocks", () -> holds(0, "BBB"));
  }

  @Test(timeout = 120000)
  public void menuKillsOneServerStopsOrHaltsTheManagers() throws Exception {
    PrintStream typed = startMenu(1);
    // entry 1 is the first manager, whichever host it watches
    int chosen = ((ReplicationManager)grm.managers.get(0)).getServerId();
    // a non-numeric or out-of-range entry is refused and the menu reads on; each menu pass reads
    // through a new reader, so the next pass's lines are typed once this pass has read its own
    for( String entry : new String[] {"abc", "0"} ) {
      typed.println("4");
      typed.println(entry);
      Cluster.await("the menu reads " + entry, () -> System.in.available() == 0);
    }
    typed.println("4");
    typed.println("1");
    // chosen 0 waits for BBB on server 0 and chosen 1 for AAA on server 1, a stock only the other
    // server started with.
    Cluster.await("the chosen server is restarted with the other's stocks", () -> holds(chosen, STOCKS[1 - chosen]));

    // Choice 1 must end each manager thread yet leave both servers answering.
    typed.println("1");
    for( Object rm : grm.managers ) {
      ((ReplicationManager)rm).join(10000);
      assertFalse(((ReplicationManager)rm).isAlive());
    }
    assertTrue(Cluster.answers(0) && Cluster.answers(1));

    // a long period, so no ping races the halt into a restart
    typed = startMenu(600);
    typed.println("2");
    Cluster.await("every server is killed", () -> !Cluster.answers(0) && !Cluster.answers(1));
  }

  @Test(timeout = 60000)
  public void bindServerFailsWithoutNamingServerOrBoundName() throws Exception {
    grm = new GlobalReplicationManager(1);
    // Id 9 on hostZ is expected to have no bound name, so binding must fail and leave no
    // replicator.
    ReplicationManager unbound = new ReplicationManager(9, "hostZ", 1, grm);
    assertFalse(unbound.bindServer(false));
    assertNull(unbound.getReplicator());

    int port;
    // Port 0 picks a free port; closing the socket leaves nothing listening, so the naming URL
    // below can't be reached.
    try( ServerSocket socket = new ServerSocket(0) ) {
      port = socket.getLocalPort();
    }
    System.setProperty(Context.PROVIDER_URL, "rmi://localhost:" + port);
    try {
      ReplicationManager noNaming = new ReplicationManager(0, "hostA", 1, grm);
      assertFalse(noNaming.bindServer(false));
      assertNull(noNaming.getReplicator());
    } finally {
      // Cleared in finally so later tests never keep the dead URL.
      System.clearProperty(Context.PROVIDER_URL);
    }
  }

}
