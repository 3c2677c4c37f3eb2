/*
 * Controls the two-server test cluster from outside. start runs the stubs/start-servers script
 * with the given stock arguments, then waits until each host's server answers; stop kills the JVMs
 * on each host over ssh and waits until each stops answering. replicator looks up the home bound
 * for a server id and creates a bean, answers turns that lookup and a ping into a boolean, and
 * await polls either condition.
 */
package garranor;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import javax.naming.InitialContext;

import garranor.ejb.StateReplicator;
import garranor.ejb.StateReplicatorHome;

/**
 * Starts and stops the cluster's stand-ins (stubs/) for the tests: the JBoss stand-in on hostA
 * (server 0) and hostB (server 1), and the naming server.
 */
public class Cluster {

  public static final String[] HOSTS = {"hostA", "hostB"};

  public static void start(String... stocks) throws Exception {
    String[] command = new String[stocks.length + 1];
    command[0] = "stubs/start-servers";
    System.arraycopy(stocks, 0, command, 1, stocks.length);
    new ProcessBuilder(command).inheritIO().start().waitFor();
    for( int id = 0; id < HOSTS.length; id++ ) {
      final int server = id;
      await(HOSTS[id] + "'s server answers", () -> answers(server));
    }
  }

  public static void stop() throws Exception {
    for( int id = 0; id < HOSTS.length; id++ ) {
      // Forcibly kills every process named exactly java on that host.
      new ProcessBuilder("ssh", "pqadmin@" + HOSTS[id], "pkill -9 -x java").inheritIO().start().waitFor();
      final int server = id;
      await(HOSTS[id] + "'s server is gone", () -> !answers(server));
    }
  }

  public static StateReplicator replicator(int id) throws Exception {
    return ((StateReplicatorHome)new InitialContext().lookup("ejb/garranor/StateReplicator_" + id)).create();
  }

  public static boolean answers(int id) {
    try {
      replicator(id).ping();
      return true;
    } catch( Exception e ) {
      return false;
    }
  }

  /** Waits up to a minute for the condition. */
  public static void await(String what, Callable<Boolean> condition) throws Exception {
    // 600 tries 100 ms apart allow about 60 seconds.
    for( int i = 0; i < 600; i++ ) {
      if( condition.call() ) {
        return;
      }
      Thread.sleep(100);
    }
    fail("timed out waiting until " + what);
  }

}
