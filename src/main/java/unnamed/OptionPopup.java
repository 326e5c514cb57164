/*
 * Drop-down popup listing options in groups separated by dividers, with at most one option checked
 * per group. The adapter flattens the groups into one list, using nulls as dividers. Clicking an
 * option checks it within its group, closes the popup and reports the option's value. The
 * constructor sizes the window up front from fixed row heights and measured row widths, since a
 * PopupWindow does not measure its content itself.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.PopupWindowCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;


/**
 * A popup listing groups of options, one checked option per group.
 */
public class OptionPopup {

	private final OptionAdapter adapter;
	private final PopupWindow popupWindow;
	private final OnOptionSelectedListener listener;

	@SuppressLint("PrivateResource")
	public OptionPopup(Context context, int titleId, OnOptionSelectedListener callback, List<List<Option>> optionGroups) {

		this.listener = callback;

		LayoutInflater inflater = LayoutInflater.from(context);

		// Inflate, find and initialize all the controls
		View contentView = inflater.inflate(R.layout.option_menu, null);
		ListView mListView = (ListView) contentView.findViewById(R.id.listView);
		mListView.setDivider(null);
		View title = inflater.inflate(R.layout.option_header, mListView, false);
		((TextView) title.findViewById(R.id.title)).setText(titleId);
		// The title header is added as not selectable, so clicks on it never reach the item
		// listener.
		mListView.addHeaderView(title, null, false);

		this.adapter = new OptionAdapter(context, optionGroups);
		mListView.setAdapter(this.adapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dividers and the header give null here, so only real options react.
				Object item = parent.getItemAtPosition(position);
				if (item instanceof Option) {
					// The check happens before the callback, so the listener already sees the new
					// state; it gets the value but not the group.
					setOptionChecked(((Option) item).group, ((Option) item).value);
					OptionPopup.this.dismiss();
					if (OptionPopup.this.listener != null) {
						OptionPopup.this.listener.onOptionSelected(((Option) item).value);
					}
				}
			}
		});

		this.popupWindow = new PopupWindow(context, null, android.R.attr.popupMenuStyle);
		this.popupWindow.setFocusable(true);
		this.popupWindow.setContentView(contentView);
		this.popupWindow.setOutsideTouchable(true);

		// Get Screen and Custom Option View Dimensions for more accurate Popup Dimensions
		int minPopupWidth = Math.round(196 * context.getResources().getDisplayMetrics().density);
		int optionHeight = context.getResources().getDimensionPixelOffset(R.dimen.option_height);
		int dividerHeight = context.getResources().getDimensionPixelOffset(R.dimen.divider_height);


		int mMaxWidth = 0;
		int mTotalHeight = 0;
		// Mode 0 is MeasureSpec.UNSPECIFIED, so each row reports its natural width.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);

		// The header counts as one option-high row.
		mTotalHeight += optionHeight;

		for (int i = 0; i < this.adapter.getCount(); i++) {
			// Height uses fixed row sizes rather than measured heights. For example, two groups of
			// three options give seven option heights (header plus six) and one divider height.
			if (adapter.getItem(i) == null) {
				mTotalHeight += dividerHeight;
				continue;
			}
			View itemView = this.adapter.getView(i, null, mListView);
			itemView.measure(widthMeasureSpec, heightMeasureSpec);
			mTotalHeight += optionHeight;
			mMaxWidth = Math.max(mMaxWidth, itemView.getMeasuredWidth());
		}

		// Width is at least 196dp.
		mMaxWidth = Math.max(minPopupWidth, mMaxWidth);

		// Padding of Background Drawable must be taken into account
		Drawable popupBackground = popupWindow.getBackground();
		// Background padding sits outside the content, so it is added to both dimensions or the
		// last row and right edge would be clipped.
		if (popupBackground != null) {
			Rect backgroundPaddingRect = new Rect();
			popupBackground.getPadding(backgroundPaddingRect);
			mTotalHeight += backgroundPaddingRect.top + backgroundPaddingRect.bottom;
			mMaxWidth += backgroundPaddingRect.left + backgroundPaddingRect.right;
		}

		// Set the width and height for the popup window
		popupWindow.setWidth(mMaxWidth);
		popupWindow.setHeight(mTotalHeight);

		// The popup does not need an input method
		this.popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

	}

	/**
	 * Close the popup.
	 */
	public void dismiss() {
		this.popupWindow.dismiss();
	}

	/**
	 * Checks the option with the given value in the given group.
	 */
	public void setOptionChecked(int group, int value) {
		this.adapter.setChecked(group, value);
	}

	/**
	 * Shows the popup as a drop down of the given view.
	 */
	public void showAt(View paramView, int align, int xOff, int yOff) {
		// align is passed as the drop-down gravity, relative to the anchor view.
		PopupWindowCompat.showAsDropDown(this.popupWindow, paramView, xOff, yOff, align);
	}

	/**
	 * Adapter for view populating
	 */
	static class OptionAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private List<Option> options;

		/**
		 * Groups are joined with a null between each pair. A null group list gives an empty
		 * adapter. An empty first group adds no divider, but an empty later group leaves two nulls
		 * in a row.
		 */
		public OptionAdapter(Context context, List<List<Option>> optionGroups) {

			inflater = LayoutInflater.from(context);

			options = new ArrayList<>();

			if (optionGroups != null) {
				for (List<Option> optionGroup : optionGroups) {
					if (!options.isEmpty()) {
						options.add(null);
					}
					options.addAll(optionGroup);
				}
			}
		}

		private View createView(ViewGroup parent, int position) {
			View item;

			// Type 1 marks a divider row, which gets no holder.
			if (getItemViewType(position) == 1) {
				item = inflater.inflate(R.layout.divider, parent, false);
			} else {
				item = inflater.inflate(R.layout.option_item, parent, false);
				OptionViewHolder holder = new OptionViewHolder();
				holder.titleView = (TextView) item.findViewById(R.id.title);
				holder.radioButton = (RadioButton) item.findViewById(R.id.radio);
				item.setTag(holder);
			}
			return item;
		}

		private void bindView(View view, Option option) {

			// Divider views carry no holder, so this guard skips them even if positions and
			// recycled views get mixed.
			if (view.getTag() instanceof OptionViewHolder && option != null) {

				OptionViewHolder holder = (OptionViewHolder) view.getTag();
				holder.titleView.setText(option.key);
				holder.radioButton.setChecked(option.checked);
			}
		}

		/**
		 * @param id id of option to be checked
		 */
		public void setChecked(int group, int id) {
			// Only options in the given group change: the one whose value matches is checked and
			// the rest cleared. If no value matches, the whole group ends up unchecked.
			for (Option option : options) {
				if (option != null && option.group == group) {
					option.setChecked(option.value == id);
				}
			}
			// Redraws the rows so the radio buttons show the new state.
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return options.size();
		}

		@Override
		public Object getItem(int position) {
			return options.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used; clicks are resolved through getItemAtPosition.
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position) != null ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views always match the row type, because the adapter reports two view
			// types.
			if (convertView == null) {
				convertView = createView(parent, position);
			}

			Object item = getItem(position);
			if (item instanceof Option) {
				bindView(convertView, (Option) item);
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabling dividers keeps them from being clicked or highlighted.
			return getItem(position) != null;
		}
	}

	/**
	 * cached view
	 */
	final static class OptionViewHolder {
		private TextView titleView;
		private RadioButton radioButton;
	}

	/**
	 * Callback for click listener
	 */
	public static interface OnOptionSelectedListener {

		public abstract void onOptionSelected(int value);
	}

	/**
	 * Option
	 */
	public static class Option {

		/**
		 * Reported to the listener when the option is picked and matched in setChecked.
		 */
		public final int value;

		public final int group;

		/**
		 * Written only by setChecked; read at bind time for the radio button.
		 */
		public boolean checked = false;

		/**
		 * Passed to TextView.setText(int), so it is a string resource id.
		 */
		public final int key;

		public Option(int value, int group, int key) {
			this.value = value;
			this.group = group;
			this.key = key;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}
}
