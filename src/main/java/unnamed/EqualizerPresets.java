/*
 * Builds one shared description of the device equalizer: band count, level range, formatted centre
 * frequencies, preset names and per-preset band levels. The constructor probes a throwaway
 * MediaPlayer and Equalizer, and both are released in finally. If anything fails, initDefaults
 * fills every field with a fixed five-band, ten-preset table instead. Both name arrays hold one
 * extra last slot for a "User" preset, which has no row in presetBandLevels.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;

import java.text.DecimalFormat;

public class EqualizerPresets {

    /**
     * Created once by getInstance; the context from that first call is the one used to resolve
     * display strings.
     */
    private static EqualizerPresets instance;

    /**
     * Prints at most one decimal, e.g. 3.6 or 60.
     */
    private static final DecimalFormat frequencyFormat = new DecimalFormat("#.#");

    public short bandCount;

    /**
     * Two values, minimum then maximum, in the millibel units Equalizer reports.
     */
    public short[] bandLevelRange;
    public String[] bandFrequencies;

    public short presetCount;

    public String[] presetDisplayNames;
    /**
     * Raw preset names used for matching, while presetDisplayNames holds the localized ones; both
     * have length presetCount + 1 with "User" last.
     */
    public String[] presetNames;

    /**
     * Only presetCount rows, so the User index from the name arrays has no row here.
     */
    public short[][] presetBandLevels;

    private EqualizerPresets(Context context) {
        MediaPlayer mediaPlayer = null;
        Equalizer eq = null;
        try {
            mediaPlayer = new MediaPlayer();
            // Priority 0 on a fresh player's session; the effect is only read for its
            // capabilities.
            eq = new Equalizer(0, mediaPlayer.getAudioSessionId());

            this.bandCount = eq.getNumberOfBands();
            this.bandLevelRange = eq.getBandLevelRange();

            this.bandFrequencies = new String[bandCount];

            for (short band = 0; band < bandCount; band++) {
                this.bandFrequencies[band] = formatFrequency(eq.getCenterFreq(band));
            }

            this.presetCount = eq.getNumberOfPresets();

            this.presetDisplayNames = new String[this.presetCount + 1];
            presetDisplayNames[this.presetCount] = context.getString(R.string.eq_user);

            this.presetNames = new String[this.presetCount + 1];
            this.presetNames[this.presetCount] = "User";

            this.presetBandLevels = new short[this.presetCount][this.bandCount];

            for (short preset = 0; preset < this.presetCount; preset++) {
                String name = eq.getPresetName(preset);
                presetNames[preset] = name;
                int resId = presetResId(name);
                if (resId != -1) {
                    name = context.getString(resId);
                }
                this.presetDisplayNames[preset] = name;

                // Switching the effect to this preset first is what makes the following
                // getBandLevel calls return that preset's levels.
                eq.usePreset(preset);

                for (short band = 0; band < bandCount; band++) {
                    this.presetBandLevels[preset][band] = eq.getBandLevel(band);
                }
            }

        } catch (Throwable t) {
            AppLog.logException(t);
            initDefaults(context);
        } finally {
            if (eq != null) {
                eq.release();
            }

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }

    }

    /**
     * Case-insensitive match against the standard preset names; -1 means the raw name is shown
     * unchanged.
     */
    private int presetResId(String name) {
        if ("normal".equalsIgnoreCase(name)) {
            return R.string.eq_normal;
        } else if ("classical".equalsIgnoreCase(name)) {
            return R.string.eq_classical;
        } else if ("dance".equalsIgnoreCase(name)) {
            return R.string.eq_dance;
        } else if ("flat".equalsIgnoreCase(name)) {
            return R.string.eq_flat;
        } else if ("folk".equalsIgnoreCase(name)) {
            return R.string.eq_folk;
        } else if ("heavy metal".equalsIgnoreCase(name)) {
            return R.string.eq_heavy_metal;
        } else if ("hip hop".equalsIgnoreCase(name)) {
            return R.string.eq_hip_hop;
        } else if ("jazz".equalsIgnoreCase(name)) {
            return R.string.eq_jazz;
        } else if ("pop".equalsIgnoreCase(name)) {
            return R.string.eq_pop;
        } else if ("rock".equalsIgnoreCase(name)) {
            return R.string.eq_rock;
        }
        return -1;
    }

    /**
     * Synchronized so concurrent first calls construct only one instance.
     */
    public static synchronized EqualizerPresets getInstance(Context context) {
        if (instance == null) {
            instance = new EqualizerPresets(context);
        }
        return instance;
    }

    /**
     * Integer division drops sub-hertz parts before the float step: 3600000 gives 3600, which is
     * above 1000, so the result is "3.6 kHz"; 60000 gives "60 Hz", and exactly 1000000 stays "1000
     * Hz".
     */
    private static String formatFrequency(int freq) {
        // frequency is given in milliHertz
        float value = freq / 1000;
        if (value > 1000.0f) {
            value /= 1000.0f;
            return frequencyFormat.format(value) + " kHz";
        } else {
            return frequencyFormat.format(value) + " Hz";
        }
    }

    /**
     * Mirrors the layout the probing path produces, so callers cannot tell which path filled the
     * fields.
     */
    private void initDefaults(Context context) {
        this.bandCount = 5;

        this.bandLevelRange = new short[]{-1500, 1500};

        int[] frequencies = new int[]{60000, 230000, 910000, 3600000, 14000000};
        this.bandFrequencies = new String[bandCount];
        for (short band = 0; band < bandCount; band++) {
            this.bandFrequencies[band] = formatFrequency(frequencies[band]);
        }

        this.presetCount = 10;

        this.presetDisplayNames = new String[this.presetCount + 1];
        presetDisplayNames[this.presetCount] = context.getString(R.string.eq_user);

        this.presetNames = new String[this.presetCount + 1];
        this.presetNames[this.presetCount] = "User";

        this.presetBandLevels = new short[this.presetCount][this.bandCount];

        String[] names = new String[]{"Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
        // Rows follow the order of names, one level per band in millibels; each row array is
        // stored by reference.
        short[][] levels = new short[][]{{300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {600, 0, 200, 400, 100}, {0, 0, 0, 0, 0}, {300, 0, 0, 200, -100}, {400, 100, 900, 300, 0}, {500, 300, 0, 100, 300}, {400, 200, -200, 200, 500}, {-100, 200, 500, 100, -200}, {500, 300, -100, 300, 500}};

        for (short preset = 0; preset < this.presetCount; preset++) {
            String name = names[preset];
            presetNames[preset] = name;
            int resId = presetResId(name);
            if (resId != -1) {
                name = context.getString(resId);
            }
            this.presetDisplayNames[preset] = name;
            this.presetBandLevels[preset] = levels[preset];
        }
    }
}
