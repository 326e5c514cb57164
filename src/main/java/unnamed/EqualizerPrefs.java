/*
 * Stores equalizer settings in a private "equalizer" SharedPreferences file: an on/off flag, the
 * current preset name, four int effect strengths that default to 0, and two band-level arrays
 * (user and current) kept as comma-separated strings.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Convenience class to store/restore equalizer preferences.
 */
public class EqualizerPrefs {

	private final SharedPreferences prefs;

	public EqualizerPrefs(Context context) {
		prefs = context.getSharedPreferences("equalizer", Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the key was never written; an item that is not a valid short becomes 0, so
	 * "300,x,-200" gives {300, 0, -200}.
	 */
	private short[] parseLevels(String s) {
		short[] levels;
		if (s == null) {
			return null;
		} else {
			String[] x = s.split(",");
			levels = new short[x.length];
			for (int i = 0; i < x.length; i++) {
				try {
					levels[i] = Short.valueOf(x[i]);
				} catch (NumberFormatException uh) {
					levels[i] = 0;
				}
			}
		}
		return levels;
	}

	/**
	 * Comma goes only between items, so {300, 0, -200} becomes "300,0,-200"; a null array throws
	 * NullPointerException.
	 */
	private String joinLevels(short[] levels) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < levels.length; i++) {
			sb.append(levels[i]);

			if (i != levels.length - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * Setters use apply(), which writes to disk asynchronously while getters on the same
	 * preferences see the value at once.
	 */
	public void setReverb(int val) {
		prefs.edit().putInt("reverb", val).apply();
	}

	public void setCurrentEqName(String val) {
		prefs.edit().putString("current_eq_name", val).apply();
	}

	public void setEnabled(boolean enabled) {
		prefs.edit().putBoolean("eq_enabled", enabled).apply();
	}

	public void setUserLevels(short[] levels) {
		prefs.edit().putString("user_eq_levels", joinLevels(levels)).apply();
	}

	public boolean isEnabled() {
		return prefs.getBoolean("eq_enabled", false);
	}

	public void setLoudness(int val) {
		prefs.edit().putInt("loudness", val).apply();
	}

	public void setCurrentLevels(short[] levels) {
		prefs.edit().putString("current_eq_levels", joinLevels(levels)).apply();
	}

	public short[] getUserLevels() {
		String lvl = prefs.getString("user_eq_levels", null);
		return parseLevels(lvl);
	}

	public void setBass(int val) {
		prefs.edit().putInt("bass", val).apply();
	}

	public short[] getCurrentLevels() {
		String lvl = prefs.getString("current_eq_levels", null);
		return parseLevels(lvl);
	}

	public String getCurrentEqName() {
		return prefs.getString("current_eq_name", null);
	}

	public void setVirtualizer(int val) {
		prefs.edit().putInt("virtualizer", val).apply();
	}

	public int getReverb() {
		return prefs.getInt("reverb", 0);
	}

	public int getLoudness() {
		return prefs.getInt("loudness", 0);
	}

	public int getBass() {
		return prefs.getInt("bass", 0);
	}

	public int getVirtualizer() {
		return prefs.getInt("virtualizer", 0);
	}
}
