/*
 * Looks up album artwork through the iTunes Search API, or through the server named in the
 * "itunesServer" preference. getAlbumArtwork searches by album name only, fetches the result with
 * HttpUtils.get, and scans the JSON "results" for the first entry whose artistName equals the
 * album's artist, ignoring case. A match with artwork returns its URL with "100x100" rewritten to
 * "640x640". An empty string means the search ran but gave no usable artwork, and null means the
 * input was unusable or the request or parse failed. getArtistArtwork always returns an empty
 * string.
 */
package unnamed;

import android.text.TextUtils;

import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get iTunes artwork.
 */
public class ITunesArtworkProvider implements ArtworkProvider {

    /** The "itunesServer" setting: a server answering in the Search API's place, or null for the real one. */
    private final String server;

    public ITunesArtworkProvider(android.content.Context context) {
        // The setting is read once here, so changing it later affects only providers created
        // afterwards.
        server = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("itunesServer", null);
    }

    @Override
    public String getAlbumArtwork(Album album) {
        String result = null;

        if (album != null) {
            String name = album.name;
            String artist = album.artist;

            // A null album, an empty name or artist, or the "<unknown>" artist skips the search
            // and yields null.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(artist) && !"<unknown>".equals(artist)) {
                if (AppLog.debugEnabled) {
                    AppLog.markTime();
                }

                String url = null;

                try {
                    // Argument 1 is the base server and argument 0 is the encoded album name, so
                    // "Abbey Road" becomes term=Abbey+Road. The artist is not sent and is matched
                    // below instead.
                    url = MessageFormat.format("{1}/search?media=music&entity=album&attribute=albumTerm&limit=20&term={0}", URLEncoder.encode(name, "UTF-8"), server != null ? server : "https://itunes.apple.com");
                } catch (UnsupportedEncodingException e) {
                    if (AppLog.debugEnabled) {
                        AppLog.logErrorMessage("Error when encode string: {0}", name);
                    }
                }

                if (url != null) {
                    // A null response, from a network error or timeout, skips parsing and the
                    // method returns null.
                    final String response = HttpUtils.get(url, null, null);
                    if (response != null) {
                        try {
                            JSONObject rootObj = new JSONObject(response);
                            JSONArray results = rootObj.getJSONArray("results");

                            int count = results.length();
                            if (count > 0) {
                                // Entries are checked in server order. The first artist match
                                // decides the result, even when that entry has no artwork.
                                for (int i = 0; i < count; i++) {
                                    JSONObject element = results.getJSONObject(i);
                                    String elementArtist = element.getString("artistName");

                                    // Ignore the case
                                    if (artist.equalsIgnoreCase(elementArtist)) {
                                        String artwork = element.optString("artworkUrl100", null);
                                        if (artwork != null) {
                                            if (AppLog.debugEnabled) {
                                                AppLog.logInfo("Album found for [{0}] and artist [{1}] from iTunes.", name, artist);
                                            }
                                            // A URL that lacks "100x100" is returned unchanged.
                                            return artwork.replace("100x100", "640x640");
                                        } else {
                                            if (AppLog.debugEnabled) {
                                                AppLog.logWarning("Album image not found for [{0}] and artist [{1}] from iTunes.", name, artist);
                                            }
                                            return "";
                                        }
                                    }
                                }
                            }

                            if (AppLog.debugEnabled) {
                                AppLog.logWarning("No album found for album [{0}] and artist [{1}] from iTunes.", name, artist);
                            }
                            return "";
                        } catch (JSONException e) {
                            if (AppLog.debugEnabled) {
                                AppLog.logErrorMessage("Error when parse json response {0}: {1}", response, e.getMessage());
                            }
                        } finally {
                            // This finally block runs on every exit from the parsing, so the time
                            // started by markTime is logged for hits, misses and parse errors
                            // alike.
                            if (AppLog.debugEnabled) {
                                AppLog.logTiming("iTunes Query Album");
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public String getArtistArtwork(Artist artist) {
        return "";
    }
}
