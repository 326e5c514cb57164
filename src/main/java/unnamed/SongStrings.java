/*
 * Builds localized count messages, choosing between singular and plural string resources or
 * Android quantity strings by the configured language. French uses the singular form for 0 and 1.
 * The languages listed in isSpecialPluralLanguage go through getQuantityString, and fall back to
 * singular-for-exactly-1 if that lookup throws. Every other language uses the singular form only
 * for exactly 1. sleepTimerText follows a narrower rule in which only Russian uses the plurals
 * resource.
 */
package unnamed;

import android.content.res.Resources;

import java.util.Locale;

public class SongStrings {

    public static String sleepTimerText(Resources resources, int minutes) {
        // Configuration.locale supplies the language code that drives every branch below.
        final Locale locale = resources.getConfiguration().locale;
        String language = locale.getLanguage();

        String text;

        // Only "ru" uses the plurals resource here; a failed lookup is logged and the plain format
        // string is used with the same argument.
        if ("ru".equals(language)) {
            try {
                // The count is passed twice: once to pick the plural category and once as the
                // format argument.
                text = resources.getQuantityString(R.plurals.sleep_timer_set, minutes, minutes);
            } catch (Exception e) {
                AppLog.logException(e);

                text = resources.getString(R.string.sleep_timer_set, minutes);
            }
        } else {
            text = resources.getString(R.string.sleep_timer_set, minutes);
        }

        return text;
    }

    public static String addSongToQueueText(Resources resources, int number) {
        final Locale locale = resources.getConfiguration().locale;
        String language = locale.getLanguage();

        String text;

        // With number 0, French gives the singular string while the default branch gives the
        // plural one; number 1 gives singular in both.
        if ("fr".equals(language)) {
            if (number <= 1) {
                text = resources.getString(R.string.add_song_to_queue, number);
            } else {
                text = resources.getString(R.string.add_songs_to_queue, number);
            }
        } else if (isSpecialPluralLanguage(language)) {
            try {
                text = resources.getQuantityString(R.plurals.add_song_to_queue, number, number);
            } catch (Exception e) {
                AppLog.logException(e);

                // The fallback mirrors the default branch, with singular only for exactly 1.
                if (number == 1) {
                    text = resources.getString(R.string.add_song_to_queue, number);
                } else {
                    text = resources.getString(R.string.add_songs_to_queue, number);
                }
            }
        } else {
            if (number == 1) {
                text = resources.getString(R.string.add_song_to_queue, number);
            } else {
                text = resources.getString(R.string.add_songs_to_queue, number);
            }
        }

        return text;
    }

    public static String albumCountText(Resources resources, int number) {
        final Locale locale = resources.getConfiguration().locale;
        String language = locale.getLanguage();

        String text;

        // Same three-way choice as addSongToQueueText, using the album_num and albums_num
        // resources.
        if ("fr".equals(language)) {
            if (number <= 1) {
                text = resources.getString(R.string.album_num, number);
            } else {
                text = resources.getString(R.string.albums_num, number);
            }
        } else if (isSpecialPluralLanguage(language)) {
            try {
                text = resources.getQuantityString(R.plurals.album_num, number, number);
            } catch (Exception e) {
                AppLog.logException(e);

                if (number == 1) {
                    text = resources.getString(R.string.album_num, number);
                } else {
                    text = resources.getString(R.string.albums_num, number);
                }
            }
        } else {
            if (number == 1) {
                text = resources.getString(R.string.album_num, number);
            } else {
                text = resources.getString(R.string.albums_num, number);
            }
        }

        return text;
    }

    /**
     * Adding a code here moves that language from the two-string rule to the plurals lookup in
     * every method except sleepTimerText.
     */
    private static boolean isSpecialPluralLanguage(String language) {
        return ("ru".equals(language) || "pl".equals(language) || "ar".equals(language) || "bs"
                .equals(language) || "hr".equals(language) || "uk".equals(language));
    }

    public static String addSongToPlaylistText(Resources resources, int number, String playlist) {
        final Locale locale = resources.getConfiguration().locale;
        String language = locale.getLanguage();

        String text;

        if ("fr".equals(language)) { //fr treats 0 and 1 as singular
            if (number <= 1) {
                text = resources.getString(R.string.add_song_to_playlist, number, playlist);
            } else {
                text = resources.getString(R.string.add_songs_to_playlist, number, playlist);
            }
        } else if (isSpecialPluralLanguage(language)) {
            try {
                // The playlist name follows the count as the second format argument, in both the
                // plural and the plain strings.
                text = resources.getQuantityString(R.plurals.add_song_to_playlist, number, number, playlist);
            } catch (Exception e) {
                AppLog.logException(e);

                if (number == 1) {
                    text = resources.getString(R.string.add_song_to_playlist, number, playlist);
                } else {
                    text = resources.getString(R.string.add_songs_to_playlist, number, playlist);
                }
            }
        } else {
            if (number == 1) {
                text = resources.getString(R.string.add_song_to_playlist, number, playlist);
            } else {
                text = resources.getString(R.string.add_songs_to_playlist, number, playlist);
            }
        }

        return text;
    }

    public static String songCountText(Resources resources, int number) {
        final Locale locale = resources.getConfiguration().locale;
        String language = locale.getLanguage();

        String text;

        // Same three-way choice as addSongToQueueText, using the song_num and songs_num resources.
        if ("fr".equals(language)) {
            if (number <= 1) {
                text = resources.getString(R.string.song_num, number);
            } else {
                text = resources.getString(R.string.songs_num, number);
            }
        } else if (isSpecialPluralLanguage(language)) {
            try {
                text = resources.getQuantityString(R.plurals.song_num, number, number);
            } catch (Exception e) {
                AppLog.logException(e);

                if (number == 1) {
                    text = resources.getString(R.string.song_num, number);
                } else {
                    text = resources.getString(R.string.songs_num, number);
                }
            }
        } else {
            if (number == 1) {
                text = resources.getString(R.string.song_num, number);
            } else {
                text = resources.getString(R.string.songs_num, number);
            }
        }

        return text;
    }

}
