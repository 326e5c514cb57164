/*
 * Looks up artwork image URLs for albums and artists through the Spotify Web API search endpoint,
 * or through a configured replacement server. Each public lookup first calls refreshToken, which
 * reuses a token cached in the "spotify" preferences or fetches a new one with client credentials;
 * the token field it leaves is then sent as a bearer header. Album lookup asks for a single hit,
 * while artist lookup ranks the hits and can retry with only the first of several names. A URL
 * means found, an empty string mostly means nothing found, and null means bad input or a failed
 * request.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;

import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;

import java.text.MessageFormat;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyArtworkProvider implements ArtworkProvider {

    /**
     * Set by refreshToken, or null after a failed refresh, in which case searches go out without
     * an Authorization header.
     */
    private String token;

    /**
     * Holds "token" and its "expired" time in milliseconds since the epoch, so a token outlives
     * this object.
     */
    private SharedPreferences preferences;

    /** The "spotifyServer" setting: a server answering in the Web API's place, or null for the real one. */
    private final String server;

    public SpotifyArtworkProvider(Context context) {
        preferences = context.getSharedPreferences("spotify", Context.MODE_PRIVATE);
        server = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("spotifyServer", null);
    }

    /**
     * Returns null for an empty name or a failed request or parse, and an empty string when the
     * search returns no artists. When matches exist but the chosen one has no image, it also
     * returns null.
     */
    private String searchArtistImage(String name) {
        if (TextUtils.isEmpty(name)) {
            if (AppLog.debugEnabled) {
                AppLog.logErrorMessage("Error when query artist image, parameters are not qualified.");
            }

            return null;
        }

        Map<String, String> headers = new ArrayMap<String, String>();
        Map<String, String> params = new ArrayMap<String, String>();

        // The token is read as the caller's refreshToken call left it; this method does not
        // refresh it.
        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        }

        params.put("q", name);
        params.put("type", "artist");

        // The same /v1/search path is appended to the override server when one is set.
        String response = HttpUtils.get((server != null ? server : "https://api.spotify.com") + "/v1/search", params, headers);

        try {
            if (response != null) {
                JSONObject json = new JSONObject(response);
                JSONObject artists = json.getJSONObject("artists");
                JSONArray items = artists.getJSONArray("items");

                int size = items.length();

                if (size <= 0) {
                    if (AppLog.debugEnabled) {
                        AppLog.logWarning("No artist found for [{0}] from Spotify.", name);
                    }

                    return "";
                }

                int ret = 0;
                // Names compare ignoring case, so "Abba" matches "ABBA" but not "Abba Gold".
                IntList indices = new IntList(); // indices of all items that has matched name
                for (int i = 0; i < size; i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (name.equalsIgnoreCase(item.getString("name"))) {
                        indices.add(i);
                    }
                }

                // Strict greater-than keeps the earliest item on ties, and starting at -1 lets an
                // item with popularity 0 be chosen.
                int maxPopularity = -1; // everyone has a chance to be the most popular
                String url = null;

                // Searching "Foo" with hits Foo at 40, foo at 70 and Foo Bar at 90 picks foo,
                // since exact names outrank a more popular non-match; with no exact name the 90
                // hit would win.
                if (indices.size() == 0) { // no matched name found, let's display the most popular result
                    for (int i = 0; i < size; i++) {
                        JSONObject item = items.getJSONObject(i);
                        int popularity = item.getInt("popularity");
                        if (popularity > maxPopularity) {
                            maxPopularity = popularity;
                            ret = i;
                        }
                    }
                } else {
                    for (int j = 0; j < indices.size(); j++) { // matched items only
                        int i = indices.get(j);
                        JSONObject item = items.getJSONObject(i);
                        int popularity = item.getInt("popularity");
                        if (popularity > maxPopularity) {
                            maxPopularity = popularity;
                            ret = i;
                        }
                    }
                }

                // Missing keys such as "images" or "popularity" throw JSONException, which leads
                // to the null return below.
                JSONArray images = items.getJSONObject(ret).getJSONArray("images");
                // When there is at least one image, the first image's URL is used.
                if (images.length() > 0) {
                    if (AppLog.debugEnabled) {
                        AppLog.logInfo("Artist found for [{0}] from Spotify.", name);
                    }
                    url = images.getJSONObject(0).getString("url");
                } else if (AppLog.debugEnabled) {
                    AppLog.logErrorMessage("Artist found but no image found for [{0}] from Spotify.", name);
                }

                return url;
            }
        } catch (JSONException e) {
            if (AppLog.debugEnabled) {
                AppLog.logErrorMessage("Error when parse json response {0}: {1}", response, e.getMessage());
            }
        }

        return null;
    }

    private void refreshToken() {
        // The lock is on the class, so refreshes from all instances run one at a time against the
        // same "spotify" preferences.
        synchronized (SpotifyArtworkProvider.class) {
            token = preferences.getString("token", null);
            long expiration = preferences.getLong("expired", 0);
            long now = System.currentTimeMillis();

            // if the token will expire in 60s, refresh it. this would also happen on the first time since expiration is zero
            if (token == null || expiration - now <= 60000) {
                if (AppLog.debugEnabled) {
                    AppLog.markTime();
                }

                Map<String, String> params = new ArrayMap<String, String>();
                params.put("grant_type", "client_credentials");

                Map<String, String> headers = new ArrayMap<String, String>();

                String clientId = "YOUR_CLIENT_ID";
                String clientSecret = "YOUR_CLIENT_SECRET";

                // Client credentials go as HTTP Basic auth, Base64 of id:secret, with NO_WRAP so
                // no line break lands inside the header.
                byte[] originString = (clientId + ":" + clientSecret).getBytes();
                String encoded = Base64.encodeToString(originString, Base64.NO_WRAP);

                headers.put("Authorization", "Basic " + encoded);

                // The override server, when set, replaces the accounts host too, keeping the
                // /api/token path.
                String response = HttpUtils.post((server != null ? server : "https://accounts.spotify.com") + "/api/token", params, headers);

                if (response != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String accessToken = json.getString("access_token");
                        long expiresIn = json.getLong("expires_in"); // the unit is second

                        // getString and getLong throw for missing keys, which lands in the catch;
                        // a non-positive expires_in falls through to the failure path.
                        if (accessToken != null && expiresIn > 0) {
                            token = accessToken;
                            // An expires_in of 3600 gives now + 3,600,000 ms; a later call
                            // refreshes once fewer than 60,000 ms remain.
                            expiration = now + expiresIn * 1000;

                            // apply writes in the background; the token field already holds the
                            // new value for this call.
                            preferences.edit().putString("token", accessToken).putLong("expired", expiration).apply();

                            if (AppLog.debugEnabled) {
                                AppLog.logTiming("Spotify Check Expiration");
                            }

                            return;
                        }
                    } catch (JSONException e) {
                        if (AppLog.debugEnabled) {
                            AppLog.logErrorMessage("Error when parse json response {0}: {1}", response, e.getMessage());
                        }
                    }
                }

                // clear the token on failure
                token = null;
                if (AppLog.debugEnabled) {
                    AppLog.logTiming("Spotify Check Expiration");
                }
            }
        }
    }

    /**
     * Turns "&" and "," into spaces so every name stays, then cuts at "{", "[", "(" and "<" in
     * turn when found after position 0: "A & B (Live)" becomes "A   B " with its spaces kept.
     */
    private String cleanArtistName(String artist) {
        String name = artist.replace('&', ' ').replace(',', ' ');
        char[] tokens = {'{', '[', '(', '<'};
        for (char token : tokens) {
            int pos = name.indexOf(token);
            if (pos > 0) {
                name = name.substring(0, pos);
            }
        }

        return name;
    }

    /**
     * The same cuts with "&" and "," added, so only the part before the first separator stays: "A
     * & B (Live)" becomes "A ".
     */
    private String firstArtistName(String artist) {
        String name = artist;
        char[] tokens = {'&', ',', '{', '[', '(', '<'};

        for (char token : tokens) {
            int pos = name.indexOf(token);

            if (pos > 0) {
                name = name.substring(0, pos);
            }
        }

        return name;
    }

    /**
     * Checks the raw name, before any cleaning.
     */
    private boolean hasMultipleArtists(String artist) {
        return artist != null && (artist.contains("&") || artist.contains(","));
    }

    @Override
    public String getAlbumArtwork(Album album) {
        if (album == null) {
            return null;
        }

        String albumName = album.name;
        String artist = album.artist;

        // "<unknown>" is rejected as an artist, as is a name that cleaning empties below.
        if (TextUtils.isEmpty(albumName) || TextUtils.isEmpty(artist) || TextUtils.equals("<unknown>", artist)) {
            return null;
        }

        artist = cleanArtistName(artist);
        if (TextUtils.isEmpty(artist)) {
            return null;
        }

        // Yields e.g. album:"Name"+artist:Cleaned; the limit of 1 below keeps only the top hit.
        String query = MessageFormat.format("album:\"{0}\"+artist:{1}", albumName, artist);

        // Must run before the headers are built, since the token field it sets is read just after.
        refreshToken();

        if (AppLog.debugEnabled) {
            AppLog.markTime();
        }

        Map<String, String> headers = new ArrayMap<String, String>();
        Map<String, String> params = new ArrayMap<String, String>();

        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        }

        params.put("q", query);
        params.put("type", "album");
        params.put("limit", "1");

        String response = HttpUtils.get((server != null ? server : "https://api.spotify.com") + "/v1/search", params, headers);

        if (response != null) {
            try {
                // The finally logs timing for every received response, parsed or not; a null
                // response skips both and returns null.
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject albums = json.getJSONObject("albums");
                    JSONArray items = albums.getJSONArray("items");
                    if (items.length() > 0) { // query returned one item
                        JSONArray images = items.getJSONObject(0).getJSONArray("images");
                        // As with artists, the first image is used when there is any.
                        if (images.length() > 0) { // needs at least one image
                            if (AppLog.debugEnabled) {
                                AppLog.logInfo("Album found for album [{0}] and artist [{1}] from Spotify.", albumName, album.artist);
                            }
                            return images.getJSONObject(0).getString("url");
                        }
                        // An album without an image gives an empty string.
                        if (AppLog.debugEnabled) {
                            AppLog.logErrorMessage("Album found but no image found for [{0}] and artist [{1}] from Spotify.", albumName, album.artist);
                        }
                        return "";
                    }

                    if (AppLog.debugEnabled) {
                        AppLog.logWarning("No album found for album [{0}] and artist [{1}] from Spotify.", albumName, album.artist);
                    }

                    return "";
                } catch (JSONException e) {
                    if (AppLog.debugEnabled) {
                        AppLog.logErrorMessage("Error when parse json response {0}: {1}", response, e.getMessage());
                    }
                }
            } finally {
                if (AppLog.debugEnabled) {
                    AppLog.logTiming("Spotify Query Album");
                }
            }
        }

        return null;
    }

    @Override
    public String getArtistArtwork(Artist artist) {
        if (artist == null) {
            return null;
        }

        String artistName = artist.name;

        if (TextUtils.isEmpty(artistName) || TextUtils.equals("<unknown>", artistName)) {
            return null;
        }

        refreshToken();

        if (AppLog.debugEnabled) {
            AppLog.markTime();
        }

        // Null and empty both trigger the retry, so a failed request and an empty search are
        // handled alike.
        String url = searchArtistImage(cleanArtistName(artistName));

        if (TextUtils.isEmpty(url) && hasMultipleArtists(artistName)) { // try first artist if having multiple artists
            // "A & B" is first searched as "A   B" and then as "A ".
            url = searchArtistImage(firstArtistName(artistName));
        }

        if (AppLog.debugEnabled) {
            AppLog.logTiming("Spotify Query Artist");
        }

        return url;
    }
}
