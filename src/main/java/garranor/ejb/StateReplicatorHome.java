package garranor.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the state replicator bean.
 */
public interface StateReplicatorHome extends EJBHome {

  public StateReplicator create() throws CreateException, RemoteException;

}
