/*
 * Builds OkHttp requests from a proxy and a response, with plain and secure variants; both may
 * throw UnknownHostException.
 */
package unnamed;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.Proxy;
import java.net.UnknownHostException;

public interface ConnectionFactory {

    Request openConnection(Proxy proxy, Response config) throws UnknownHostException;

    Request openSecureConnection(Proxy proxy, Response config) throws UnknownHostException;
}
