/*
 * Holds one audio session's equalizer, bass boost, virtualizer, preset reverb and loudness
 * enhancer. applyEffects creates each effect on first use and pushes the current EqualizerPrefs
 * values into it. When the prefs are disabled, it only switches off the effects that already exist
 * and does not release them. releaseEffects disables, releases and nulls them, so a later
 * applyEffects builds fresh ones. Every effect is bound to the session id given at construction,
 * which is why LocalMusicPlayer.previous replaces the instance when its player's session id
 * changes.
 */
package unnamed;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;

class AudioEffects {

	private Virtualizer virtualizer;
	private BassBoost bassBoost;
	private Equalizer equalizer;
	private PresetReverb reverb;
	private AudioEffect loudness;

	private final EqualizerPrefs settings;
	/**
	 * Fixed for the object's life; every effect created here attaches to this session.
	 */
	private final int audioSessionId;

	AudioEffects(EqualizerPrefs settings, int audioSessionId) {
		this.settings = settings;
		this.audioSessionId = audioSessionId;
	}

	int getAudioSessionId() {
		return audioSessionId;
	}

	void applyEffects() {
		try {
			if (settings.isEnabled()) {
				if (equalizer == null) {
					equalizer = new Equalizer(0, audioSessionId);
				}

				// Band index i receives levels[i], so the array must be ordered by band; an
				// exception here lands in the outer catch and skips all the effects below.
				short[] levels = settings.getCurrentLevels();

				for (short i = 0; i < levels.length; i++) {
					equalizer.setBandLevel(i, levels[i]);
				}

				// The status is only inspected when debug logging is on; a nonzero value does not
				// stop the remaining effects from being applied.
				int status = equalizer.setEnabled(true);

				if (AppLog.debugEnabled) {
					if (status == 0 && equalizer.hasControl()) {
						AppLog.logInfo("Equalizer enabled successfully.", new Object[0]);
					} else {
						AppLog.logErrorMessage("Equalizer enable failed with status code: " + status + ".");
					}
				}

				// Bass Boost

				if (bassBoost == null) {
					bassBoost = new BassBoost(0, audioSessionId);
				}

				int strength = settings.getBass();

				bassBoost.setStrength((short) strength);
				// A strength of zero disables the effect instead of leaving it enabled at zero.
				bassBoost.setEnabled(strength != 0);

				//Virtualizer

				if (virtualizer == null) {
					virtualizer = new Virtualizer(0, audioSessionId);
				}

				strength = settings.getVirtualizer();

				virtualizer.setStrength((short) strength);
				virtualizer.setEnabled(strength != 0);

				//Reverb

				if (reverb == null) {
					reverb = new PresetReverb(0, audioSessionId);
				}

				int preset = settings.getReverb();

				reverb.setPreset((short) preset);
				// Preset 0 disables the reverb, the same way zero strength does above.
				reverb.setEnabled(preset != 0);

				// loudness
				if (Build.VERSION.SDK_INT >= 19) {
					// Has its own catch so a loudness failure is logged without the EQ error
					// message; all other effects are already applied by this point.
					try {
						// For API 19+
						int gain = settings.getLoudness();

						if (gain != 0) {
							if (loudness == null) {
								loudness = new LoudnessEnhancer(audioSessionId);
							}

							((LoudnessEnhancer) loudness).setTargetGain(gain);
							loudness.setEnabled(true);
						} else if (loudness != null) {
							loudness.setEnabled(false);
						}
					} catch (Throwable e) {
						AppLog.logException(e);
					}
				}
			} else {
				if (equalizer != null) {
					equalizer.setEnabled(false);
				}

				if (bassBoost != null) {
					bassBoost.setEnabled(false);
				}

				if (virtualizer != null) {
					virtualizer.setEnabled(false);
				}

				if (loudness != null) {
					loudness.setEnabled(false);
				}

				if (reverb != null) {
					reverb.setEnabled(false);
				}
			}
		} catch (Throwable e) {
			AppLog.logError("Error when applying EQ: ", e, new Object[0]);
			AppLog.logException(e);
		}
	}

	/**
	 * The equalizer is released in its own try block, so a failure there still lets the others be
	 * released; in the second block, the first effect that throws leaves the later ones
	 * unreleased.
	 */
	void releaseEffects() {
		try {
			if (equalizer != null) {
				equalizer.setEnabled(false);
				equalizer.release();
				equalizer = null;
			}
		} catch (Throwable e) {
			AppLog.logError("Error when releasing EQ: ", e, new Object[0]);
			AppLog.logException(e);
		}

		try {
			if (bassBoost != null) {
				bassBoost.setEnabled(false);
				bassBoost.release();
				bassBoost = null;
			}

			if (virtualizer != null) {
				virtualizer.setEnabled(false);
				virtualizer.release();
				virtualizer = null;
			}

			if (reverb != null) {
				reverb.setEnabled(false);
				reverb.release();
				reverb = null;
			}

			if (loudness != null) {
				loudness.setEnabled(false);
				loudness.release();
				loudness = null;
			}
		} catch (Throwable e) {
			AppLog.logError("Error when releasing EQ: ", e, new Object[0]);
			AppLog.logException(e);
		}
	}

}
