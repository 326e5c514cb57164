/*
 * Sends blocking HTTP GET and POST requests through one shared OkHttpClient and returns the
 * response body as a string. The client connects within 3 seconds and reads and writes within 5
 * seconds. get appends URL-encoded query parameters to the path, and post sends its parameters as
 * a form-urlencoded body. Both methods add the given headers, and both turn any exception into a
 * null return, logging it when debug logging is on.
 */
package unnamed;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

    /**
     * One client is shared by both methods and by every caller; the static block below sets its
     * timeouts once, when the class loads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    static {
        client.setConnectTimeout(3L, TimeUnit.SECONDS);
        client.setReadTimeout(5L, TimeUnit.SECONDS);
        client.setWriteTimeout(5L, TimeUnit.SECONDS);
    }

    public static String get(String path, Map<String, String> parameters, Map<String, String> headers) {
        try {
            // With null or empty parameters the path is used unchanged.
            if (parameters != null && !parameters.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder(path);
                // If the path already carries a query, such as "a?x=1", the new pairs follow '&'
                // and give "a?x=1&k=v"; otherwise a '?' starts the query.
                if (path.contains("?")) {
                    stringBuilder.append('&');
                } else {
                    stringBuilder.append('?');
                }

                // The first pair is written without a leading '&' and each later pair with one.
                // Only values are URL-encoded, keys go in as given, and the map's iteration order
                // sets the parameter order.
                Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
                Map.Entry<String, String> entry = it.next();
                stringBuilder.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                while (it.hasNext()) {
                    entry = it.next();
                    stringBuilder.append('&').append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                path = stringBuilder.toString();
            }

            Request.Builder builder = new Request.Builder().url(path);

            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }

            // This call blocks until the response arrives or a timeout fires, and the body is
            // returned whatever the HTTP status code.
            return client.newCall(builder.build()).execute().body().string();
        } catch (Exception e) {
            if (AppLog.debugEnabled) {
                AppLog.logErrorMessage("Error when execute get method on uri {0}: {1}", path, e.getMessage());
            }
            return null;
        }
    }

    public static String post(String uri, Map<String, String> parameters, Map<String, String> headers) {
        try {
            Request.Builder builder = new Request.Builder().url(uri);
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }

            // With no parameters no body is set, so the builder's default method sends the request
            // as a GET.
            if (parameters != null && !parameters.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();

                // Keys and values are joined as given, without URL encoding, with '&' between
                // pairs and in key-set order.
                for (String parameterName : parameters.keySet()) {
                    stringBuilder.append((stringBuilder.length() == 0 ? "" : "&"));

                    stringBuilder.append(parameterName).append("=").append(parameters.get(parameterName));
                }

                builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), stringBuilder.toString().getBytes("UTF-8")));
            }

            return client.newCall(builder.build()).execute().body().string();
        } catch (Exception e) {
            if (AppLog.debugEnabled) {
                AppLog.logErrorMessage("Error when execute post method on uri {0}: {1}", uri, e.getMessage());
            }
            return null;
        }
    }
}
