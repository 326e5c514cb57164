/*
 * Builds a titled dialog with an optional message above a list, leaving the title, message and
 * list contents to subclasses. onCreate is final, so every subclass gets the same order: title,
 * inflate, fill or hide the message, style the list, let the subclass attach its adapter, cap the
 * list height, then setView before super.onCreate.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

abstract class BaseListDialog extends TitledDialog {

	protected BaseListDialog(Context context) {
		super(context);
	}

	/**
	 * Must set an adapter on the list, because onCreate calls getAdapter().getCount() right after
	 * this returns.
	 */
	protected abstract void setupList(ListView list);

	protected abstract int getTitleRes();

	protected abstract String getMessage();

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		setTitle(getTitleRes());
		View content = LayoutInflater.from(getContext()).inflate(R.layout.text_list, null, false);

		TextView message = (TextView) content.findViewById(R.id.text);
		String text = getMessage();
		if (TextUtils.isEmpty(text)) {
			message.setVisibility(View.GONE);
		} else {
			message.setText(text);
		}

		ListView listView = (ListView) content.findViewById(R.id.entry_list);

		listView.setDivider(null);
		listView.setScrollbarFadingEnabled(false);

		setupList(listView);

		int count = listView.getAdapter().getCount();

		// adjust layout size
		if (count >= 6) {
			View view = listView.getAdapter().getView(0, null, listView);
			view.measure(0, 0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, view.getMeasuredHeight() * 6);
			listView.setLayoutParams(params);
		}

		setView(content);

		super.onCreate(savedInstanceState);
	}

}
