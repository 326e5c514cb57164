/*
 * Lets the user set or stop a timer held by the activity's player, choosing one of two modes once
 * in the constructor. In running mode the dialog shows a remaining-time readout refreshed every
 * second and the positive button stops the timer. Otherwise it shows a time picker, and the
 * positive button, disabled until the picked time is above zero, passes that time and the
 * play-last checkbox to the player.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.play.MusicActivity;
import com.draravel.play.view.HmsPicker;

import java.util.Timer;
import java.util.TimerTask;

public class SleepTimerDialog extends TitledDialog {

	private final Handler handler = new Handler();
	private HmsPicker timePicker;
	private CheckBox playLastCheck;
	private TextView remainingText;

	private Timer countdownTimer;

	private final QueueController sleepService;
	private final boolean alreadyRunning;

	public SleepTimerDialog(MusicActivity context) {
		super(context);

		this.sleepService = context.getPlayer();

		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
				(OnClickListener) null);

		// A null player or a negative getPosition means not running; the Stop button below passes
		// -1, a value this check treats as not running.
		alreadyRunning = sleepService != null && sleepService.getPosition() >= 0;

		if (alreadyRunning) {
			setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.stop), new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					sleepService.moveTo(-1, false);
					Toast.makeText(getContext(), getContext().getString(R.string.sleep_timer_cancel), Toast.LENGTH_LONG)
					.show();
				}
			});

			// The countdown Timer runs on its own thread, so it is cancelled when the dialog
			// closes; it is created only in running mode, the same mode that installs this
			// listener.
			setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (countdownTimer != null) {
						countdownTimer.cancel();
					}
				}
			});

		} else {
			setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.set), new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (sleepService != null) {
						int time = timePicker.getTime();
						sleepService.moveTo(time, playLastCheck.isChecked());
						Toast.makeText(getContext(), SongStrings.sleepTimerText(getContext().getResources(), time), Toast.LENGTH_LONG).show();
					}

				}
			});
		}

	}

	private String formatRemaining() {
		// getPosition is divided by 1000 and shown as h:mm:ss: 3,725,000 gives 3725 s, shown as
		// 1:02:05. Hours wrap at 24, so 90,000 s prints 1:00:00, and a null player prints 0:00:00.
		long remaining = (sleepService == null ? 0 : sleepService.getPosition()) / 1000;

		long seconds = remaining % 60;
		long minutes = (remaining / 60) % 60;
		long hours = (remaining / 3600) % 24;

		return String.format("%d:%02d:%02d", hours, minutes, seconds);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle(R.string.sleep_timer);

		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.timer_dialog, null, false);
		timePicker = (HmsPicker) contentView.findViewById(R.id.timer_picker);
		playLastCheck = (CheckBox) contentView.findViewById(R.id.play_last);
		remainingText = (TextView) contentView.findViewById(R.id.remaining_time);

		View remainingContent = contentView.findViewById(R.id.remaining_content);
		View timerContent = contentView.findViewById(R.id.timer_content);

		if (alreadyRunning) {
			timerContent.setVisibility(View.GONE);
			remainingContent.setVisibility(View.VISIBLE);

			remainingText.setText(formatRemaining());
			countdownTimer = new Timer();
			// Timer callbacks run off the UI thread, so each tick posts the text update through
			// the Handler created with the dialog; the first tick comes one second after the
			// initial text set above.
			countdownTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					handler.post(new Runnable() {

						@Override
						public void run() {
							remainingText.setText(formatRemaining());
						}
					});
				}
			}, 1000, 1000);

		} else {
			remainingContent.setVisibility(View.GONE);
			timerContent.setVisibility(View.VISIBLE);

			timePicker.setOnValueChangedListener(new HmsPicker.OnValueChangedListener() {
				@Override
				public void onValueChanged(int time) {
					Button button = getButton(DialogInterface.BUTTON_POSITIVE);
					AppUtils.setButtonEnabledState(button, time > 0);
				}
			});

		}

		setView(contentView);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// In set mode the positive button starts disabled; the picker listener from onCreate
		// enables it once the time is above zero.
		if (!alreadyRunning) {
			Button button = getButton(DialogInterface.BUTTON_POSITIVE);
			AppUtils.setButtonEnabledState(button, false);
		}
	}

}
