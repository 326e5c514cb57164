package unnamed;

import java.net.Proxy;
import java.net.UnknownHostException;

/**
 * Creates plain or secure HTTP requests through an optional proxy. Both can throw
 * UnknownHostException.
 */
public interface ConnectionFactory {

    HttpRequest openConnection(Proxy proxy, ConnectionConfig config) throws UnknownHostException;

    HttpRequest openSecureConnection(Proxy proxy, ConnectionConfig config) throws UnknownHostException;
}
