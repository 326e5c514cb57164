/*
 * Asks for one line of text under a label and keeps the positive button enabled only while the
 * input is acceptable. The EditText is created in onCreate and checked again on each edit and in
 * onStart. getText returns the text untrimmed and needs onCreate to have run.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class NamePlaylistDialog extends TitledDialog {

	private final int titleRes;
	private final String label;
	private final String initialText;
	/**
	 * When true, leaving the initial text as it was keeps the positive button disabled.
	 */
	private final boolean mustChange;

	private EditText editText;

	public NamePlaylistDialog(Context context, int title, String label, String initialText) {
		this(context, title, label, initialText, false);
	}

	public NamePlaylistDialog(Context context, int title, String label, String initialText, boolean mustChange) {
		super(context);
		this.titleRes = title;
		this.label = label;
		this.initialText = initialText;
		this.mustChange = mustChange;
	}

	/**
	 * Enabled means the trimmed text is non-empty and, with mustChange, the raw text differs from
	 * initialText: with initialText "Mix", typing "Mix" or "   " disables the button, while "Mix "
	 * enables it because the comparison is untrimmed.
	 */
	private void updateOkEnabled() {
		Button button = getButton(DialogInterface.BUTTON_POSITIVE);
		if (button != null) {
			boolean enable = !TextUtils.isEmpty(editText.getText().toString().trim());
			if (enable && mustChange) {
				enable = !TextUtils.equals(editText.getText(), initialText);
			}
			AppUtils.setButtonEnabledState(button, enable);
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		setTitle(titleRes);

		View content = LayoutInflater.from(getContext()).inflate(R.layout.text_input, null, false);

		TextView text = (TextView) content.findViewById(R.id.text);
		text.setText(label);
		editText = (EditText) content.findViewById(R.id.edit_text);
		editText.setText(initialText);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateOkEnabled();
			}
		});

		setView(content);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs after super.onStart; selecting all lets the first keystroke replace the initial
		// text.
		updateOkEnabled();
		editText.selectAll();
	}

	public String getText() {
		return editText.getText().toString();
	}
}
