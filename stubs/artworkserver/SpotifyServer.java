package artworkserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Spotify Web API that SpotifyArtworkProvider asks: POST /api/token (client
 * credentials, which hands out a token) and GET /v1/search?type=artist|album (with that token),
 * answered in Spotify's JSON shape by searching the catalogue it is given, and GET /images/... for
 * the image files. It runs on the loopback address; the "spotifyServer" setting points the app at it.
 */
public class SpotifyServer extends CatalogueServer {

	private static final Pattern ALBUM_QUERY = Pattern.compile("album:\"(.*)\"\\+artist:(.*)");

	private final Set<String> tokens = new HashSet<String>();

	/** Serves the catalogue: "artist:Name" and "album:Album/Artist" keys to image files. */
	public SpotifyServer(Map<String, File> catalogue) throws IOException {
		super(catalogue);
		server.createContext("/api/token", this::token);
		server.createContext("/v1/search", this::search);
	}

	private void token(HttpExchange exchange) throws IOException {
		String body = read(exchange);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (!"POST".equals(exchange.getRequestMethod()) || auth == null || !auth.startsWith("Basic ")
				|| !body.contains("grant_type=client_credentials")) {
			send(exchange, 400, "{\"error\":\"invalid_client\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		synchronized (tokens) {
			tokens.add(token);
		}
		send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
	}

	private void search(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		synchronized (tokens) {
			if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
				send(exchange, 401, "{\"error\":{\"status\":401,\"message\":\"No token provided\"}}");
				return;
			}
		}
		Map<String, String> params = query(exchange);
		String q = params.get("q");
		String type = params.get("type");
		try {
			JSONArray items = new JSONArray();
			if ("artist".equals(type) && q != null) {
				for (Map.Entry<String, File> e : catalogue.entrySet()) {
					String name = e.getKey().startsWith("artist:") ? e.getKey().substring(7) : null;
					if (name != null && name.toLowerCase().contains(q.trim().toLowerCase())) {
						items.put(new JSONObject().put("name", name).put("popularity", 50).put("images", images(e.getValue())));
					}
				}
				send(exchange, 200, new JSONObject().put("artists", new JSONObject().put("items", items)).toString());
			} else if ("album".equals(type) && q != null && ALBUM_QUERY.matcher(q).matches()) {
				Matcher m = ALBUM_QUERY.matcher(q);
				m.matches();
				File image = catalogue.get("album:" + m.group(1) + "/" + m.group(2).trim());
				if (image != null) {
					items.put(new JSONObject().put("name", m.group(1)).put("images", images(image)));
				}
				send(exchange, 200, new JSONObject().put("albums", new JSONObject().put("items", items)).toString());
			} else {
				send(exchange, 400, "{\"error\":{\"status\":400,\"message\":\"Bad search type field\"}}");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Spotify lists an image in several sizes, largest first. */
	private JSONArray images(File file) throws JSONException {
		JSONArray images = new JSONArray();
		for (int size : new int[]{640, 300}) {
			images.put(new JSONObject().put("url", address() + "/images/" + size + "/" + file.getName()).put("width", size).put("height", size));
		}
		return images;
	}
}
