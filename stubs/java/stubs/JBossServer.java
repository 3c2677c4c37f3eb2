package stubs;

import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import javax.naming.InitialContext;

import garranor.common.StockCache;
import garranor.common.StockInfo;
import garranor.ejb.StateReplicator;
import garranor.ejb.StateReplicatorHome;

/**
 * Stand-in for a JBoss server of the cluster, started by stubs/jboss/bin/run.sh: serves the
 * StateReplicator bean of its host's server id (from serverlist.props in the working directory),
 * bound as ejb/garranor/StateReplicator_<id> in the naming server. Its cache starts with the stocks
 * given as SYMBOL=price arguments. The EJBHome and EJBObject members that nothing calls are not served.
 */
public class JBossServer implements InvocationHandler {

  /** Keeps the served beans from being collected before a client holds them. */
  static JBossServer server;

  protected StockCache cache = new StockCache();
  protected int clients = 0;
  protected Remote home;
  protected Remote replicator;

  public static void main(String[] args) throws Exception {
    Properties servers = new Properties();
    try( FileInputStream propsFile = new FileInputStream("serverlist.props") ) {
      servers.load(propsFile);
    }
    int id = Integer.parseInt(servers.getProperty(hostName()));

    server = new JBossServer();
    for( String stock : args ) {
      String[] parts = stock.split("=");
      server.cache.getInternalCache().put(parts[0], new StockInfo(parts[0], Double.parseDouble(parts[1])));
    }
    server.show("started");
    server.replicator = server.export(StateReplicator.class);
    server.home = server.export(StateReplicatorHome.class);
    new InitialContext().rebind("ejb/garranor/StateReplicator_" + id, server.home);
  }

  /** The name of this host, which resolves to no address. */
  protected static String hostName() throws java.io.IOException {
    return new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname"))).trim();
  }

  protected Remote export(Class<?> type) throws RemoteException {
    Remote bean = (Remote)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this);
    UnicastRemoteObject.exportObject(bean, 0);
    return bean;
  }

  protected void show(String event) {
    System.out.println(event + ", cache: " + (cache == null ? null : cache.getInternalCache().values()));
  }

  public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Exception {
    switch( method.getName() ) {
      case "create":
        clients++;
        return replicator;
      case "ping":
        return clients;
      case "getStockCache":
        return cache;
      case "initializeCache":
        cache = (StockCache)args[0];
        show("cache initialized");
        return null;
      default:
    }
    if( method.getDeclaringClass() == Object.class ) {
      return method.invoke(this, args);
    }
    throw new RemoteException(method.getName() + " is not served by the JBoss stand-in");
  }

}
