package garranor.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import garranor.common.StockCache;

/**
 * Remote interface of the state replicator bean that every application server serves.
 */
public interface StateReplicator extends EJBObject {

  /**
   * Returns the number of clients attached to the server.
   */
  public int ping() throws RemoteException;

  /**
   * Returns the server's stock cache.
   */
  public StockCache getStockCache() throws RemoteException;

  /**
   * Replaces the server's stock cache.
   */
  public void initializeCache(StockCache cache) throws RemoteException;

}
