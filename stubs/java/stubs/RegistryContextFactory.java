package stubs;

import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in JNDI provider for the cluster's naming server, an RMI registry: lookup and rebind take
 * the whole name, slashes and all, in the registry that java.naming.provider.url names. A name that
 * is not bound is a NameNotFoundException, a registry that can't be reached a CommunicationException.
 */
public class RegistryContextFactory implements InitialContextFactory {

  public Context getInitialContext(Hashtable<?, ?> environment) {
    String url = (String)environment.get(Context.PROVIDER_URL);
    return (Context)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class},
        (proxy, method, args) -> {
          String op = method.getName();
          if( op.equals("close") ) {
            return null;
          }
          if( args == null || !(args[0] instanceof String) || !(op.equals("lookup") || op.equals("rebind")) ) {
            throw new OperationNotSupportedException(op + " is not served by the naming stand-in");
          }
          String name = url + "/" + args[0];
          try {
            if( op.equals("lookup") ) {
              return Naming.lookup(name);
            }
            Naming.rebind(name, (Remote)args[1]);
            return null;
          } catch( NotBoundException nbe ) {
            throw new NameNotFoundException(args[0] + " is not bound");
          } catch( MalformedURLException mue ) {
            throw new InvalidNameException(name);
          } catch( RemoteException re ) {
            CommunicationException ce = new CommunicationException("naming server at " + url + " can't be reached");
            ce.setRootCause(re);
            throw ce;
          }
        });
  }

}
