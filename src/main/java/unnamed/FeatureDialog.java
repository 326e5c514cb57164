/*
 * Shows an upgrade prompt whose message is built from string resources once the message view
 * exists, so the constructor passes an empty message. The positive button records a tracking event
 * tagged with the caller's source and opens a store listing; the negative button has no listener.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.TextView;

public class FeatureDialog extends MessageDialog {

	private final boolean showProHeader;
	
	public FeatureDialog(Context context, boolean showProHeader, final String source) {
		super(context, context.getString(R.string.upgrade_to, context.getString(R.string.app_name_pro)), "");
		this.showProHeader = showProHeader;
		
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.download),
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						EventTracker.track("upgrade", "Upgrade Dialog", source);
						AppUtils.openInMarket(getContext(), "com.example.player.pro", "PulsarEqualizer");
					}
				});

		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.no_thanks), (OnClickListener) null);
	}

	@Override
	protected void onMessageViewCreated(TextView messageView) {
		// getDimension returns pixels, so the size is applied as COMPLEX_UNIT_PX to avoid scaling
		// it a second time.
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
				.getDimension(R.dimen.text_normal_size));
		
		StringBuilder sb = new StringBuilder();
		// The header paragraph appears only when requested; the rest is a description, four
		// check-marked feature lines and a closing thanks line, split by blank lines.
		if (showProHeader) {
			sb.append(getContext().getString(R.string.pro_feature)).append("\n\n");
		}
		sb.append(getContext().getString(R.string.pro_feature_desc)).append("\n\n")
		.append("\u2713 ").append(getContext().getString(R.string.pro_feature_1)).append("\n")
		.append("\u2713 ").append(getContext().getString(R.string.pro_feature_2)).append("\n")
		.append("\u2713 ").append(getContext().getString(R.string.pro_feature_3)).append("\n")
		.append("\u2713 ").append(getContext().getString(R.string.pro_feature_4)).append("\n\n")
		.append(getContext().getString(R.string.pro_thanks));

		messageView.setText(sb.toString());
	}

}
