package artworkserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the iTunes Search API that ITunesArtworkProvider asks: GET
 * /search?media=music&entity=album&attribute=albumTerm&term=..., answered in iTunes' JSON shape
 * (results with artistName, collectionName and artworkUrl100) by searching the album titles of the
 * catalogue it is given, and GET /images/... for the image files. It runs on the loopback address;
 * the "itunesServer" setting points the app at it.
 */
public class ITunesServer extends CatalogueServer {

	/** Serves the catalogue: "album:Album/Artist" keys to image files. */
	public ITunesServer(Map<String, File> catalogue) throws IOException {
		super(catalogue);
		server.createContext("/search", this::search);
	}

	private void search(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		String term = params.get("term");
		int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 50;
		try {
			JSONArray results = new JSONArray();
			for (Map.Entry<String, File> e : catalogue.entrySet()) {
				if (term == null || !e.getKey().startsWith("album:") || results.length() >= limit) {
					continue;
				}
				String[] albumArtist = e.getKey().substring(6).split("/", 2);
				if (albumArtist[0].toLowerCase().contains(term.toLowerCase())) {
					results.put(new JSONObject().put("wrapperType", "collection").put("collectionName", albumArtist[0])
							.put("artistName", albumArtist[1]).put("artworkUrl100", address() + "/images/100x100/" + e.getValue().getName()));
				}
			}
			send(exchange, 200, new JSONObject().put("resultCount", results.length()).put("results", results).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
