/*
 * Lets the user choose which tabs are shown and reorder them by dragging, then saves the result.
 * The constructor prepares the drag icon, buttons and a dismiss cleanup; onCreate loads tabs from
 * TabPrefs into a TabAdapter, wraps it with a RecyclerViewDragDropManager and attaches both to the
 * RecyclerView. Drags reorder the adapter's own list and row or checkbox taps flip each entry's
 * checked flag in place, so OK saves that same list. The positive button is enabled only while a
 * tab is checked.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.play.MusicActivity;
import com.draravel.play.view.RippleView;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.List;

public class TabDialog extends TitledDialog {

	class TabAdapter extends RecyclerAdapterBase implements DraggableItemAdapter {

		/**
		 * One of two fixed translucent colors picked by whether the theme is light, used in
		 * bindItem for rows whose drag flags have both tested bits.
		 */
		private int selectedColor = ThemeHelper.isLightTheme(getContext()) ? Color.parseColor("#24000000") : Color
				.parseColor("#24FFFFFF");

		public TabAdapter(List<TabItem> list) {
			super(R.layout.tab_item, list);
			// With stable ids, getItemId must give each tab a distinct id. TabItem.type supplies it.
			setHasStableIds(true);
		}

		@Override
		public long getItemId(int position) {
			Object obj = getItem(position);

			// The tab's type serves as the stable id, so each tab needs a distinct type; a null
			// item yields -1.
			return obj == null ? -1 : ((TabItem) obj).type;
		}

		/**
		 * Builds the anchor image's rectangle from its position and size and tests the touch
		 * point; with the anchor at (10, 20) and 48 px square, (30, 40) is inside but (58, 40) is
		 * not, since Rect excludes the right and bottom edges.
		 */
		public boolean isOnAnchor(TabHolder holder, int position, int x, int y) {
			View anchorImage = holder.anchorImage;

			Rect bounds = new Rect((int) anchorImage.getX(), (int) anchorImage.getY(), 
					(int) anchorImage.getX() + anchorImage.getWidth(), (int) anchorImage.getY() + anchorImage.getHeight());

			return bounds.contains(x, y);
		}

		@Override
		public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
			return isOnAnchor((TabHolder) holder, position, x, y);
		}

		public ItemDraggableRange getDragAction(TabHolder holder, int position) {
			return null;
		}

		@Override
		public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
			return getDragAction((TabHolder) holder, position);
		}

		@Override
		public void onMoveItem(int fromPosition, int toPosition) {
			List list = getItems();
			if (list != null) {
				int size = list.size();
				// Out-of-range positions are ignored. Remove then insert shifts the rows between:
				// moving 0 to 2 in [A, B, C] gives [B, C, A], reported as one move.
				if (fromPosition >= 0 && toPosition >= 0 && fromPosition < size && toPosition < size) {
					list.add(toPosition, list.remove(fromPosition));
					notifyItemMoved(fromPosition, toPosition);
				}
			}
		}

		@Override
		public boolean onCheckCanDrop(int fromPosition, int toPosition) {
			return true;
		}

		@Override
		public void onItemDragStarted(int position) {
		}

		@Override
		public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
		}

		protected TabHolder createTabHolder(View convertView) {
			return new TabHolder(convertView);
		}

		@Override
		protected ViewHolderBase createHolder(View convertView) {

			return createTabHolder(convertView);
		}

		@Override
		protected void bindItem(ViewHolderBase holder, Object obj) {
			bindItem((TabHolder) holder, (TabItem) obj);
		}

		protected void bindItem(TabHolder holder, final TabItem entry) {

			// setText(int) takes title as a string resource id.
			holder.titleText.setText(entry.title);

			// Cleared before setChecked because a recycled holder still carries the previous row's
			// listener, which would otherwise write this row's state into that earlier entry.
			holder.rippleView.setOnClickListener(null);
			holder.checkBox.setOnCheckedChangeListener(null);

			holder.checkBox.setChecked(entry.checked);

			TabItemListener listener = new TabItemListener(entry, holder.checkBox);
			holder.rippleView.setOnClickListener(listener);
			holder.checkBox.setOnCheckedChangeListener(listener);

			int stateFlags = holder.getDragStateFlags();
			// The background changes only when the top flag bit is set: bit value 2 then selects
			// selectedColor, else transparent; with the top bit clear the current background
			// stays.
			if ((stateFlags & 0x80000000) != 0) {
				final int bgColor;
				if ((stateFlags & 2) != 0) {
					bgColor = selectedColor;
				} else {
					bgColor = Color.TRANSPARENT;
				}

				holder.contentView.setBackgroundColor(bgColor);

			}
		}
	}

	class TabHolder extends ViewHolderBase implements DraggableItemViewHolder {

		private View contentView;

		private RippleView rippleView;
		private ImageView anchorImage;

		private TextView titleText;
		private CheckBox checkBox;

		private int dragStateFlags;

		public TabHolder(View convertView) {
			super(convertView);
		}

		@Override
		protected void bindViews(View convertView) {
			contentView = convertView.findViewById(R.id.content);
			rippleView = (RippleView) convertView.findViewById(R.id.ripple);
			anchorImage = (ImageView) convertView.findViewById(R.id.anchor);

			titleText = (TextView) convertView.findViewById(R.id.text);
			checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

			anchorImage.setImageDrawable(dragIcon);
		}

		@Override
		public void setDragStateFlags(int dragStateFlags) {
			this.dragStateFlags = dragStateFlags;
		}

		@Override
		public int getDragStateFlags() {
			return dragStateFlags;
		}
	}

	class TabItemListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

		private TabItem entry;
		private CheckBox checkBox;

		private TabItemListener(TabItem entry, CheckBox checkBox) {
			this.entry = entry;
			this.checkBox = checkBox;
		}

		@Override
		public void onClick(View v) {
			// setChecked then fires onCheckedChanged on this same listener, which stores the same
			// value and rechecks OK a second time.
			entry.checked = !entry.checked;
			checkBox.setChecked(entry.checked);
			updateOkButton();
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			entry.checked = isChecked;
			updateOkButton();
		}

	}

	private RecyclerViewDragDropManager dragHelper;

	private RecyclerView recyclerView;
	private TabAdapter adapter;
	private RecyclerView.Adapter wrappedAdapter;

	private final Drawable dragIcon;

	/**
	 * An empty list or all tabs unchecked leaves OK disabled, so at least one tab must stay
	 * selected to save.
	 */
	private void updateOkButton() {

		boolean enabled = false;

		List<TabItem> entries = adapter.getItems();
		for (TabItem entry : entries) {
			if (entry.checked) {
				enabled = true;
				break;
			}
		}

		Button ok = getButton(DialogInterface.BUTTON_POSITIVE);
		AppUtils.setButtonEnabledState(ok, enabled);
	}

	public TabDialog(Context context) {
		super(context);

		// Tinted once with the theme's secondary text color before any row binds; every TabHolder
		// shares this single drawable.
		dragIcon = AppUtils.tintDrawable(context, R.drawable.ve_drag,
				AppUtils.getThemeAttrData(context, android.R.attr.textColorSecondary));

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				// Each step is null-checked because dismiss can come before onCreate ran; the drag
				// manager is released before the adapter is detached and its wrappers released.
				if (dragHelper != null) {
					dragHelper.release();
					dragHelper = null;
				}

				if (recyclerView != null) {
					recyclerView.setItemAnimator(null);
					recyclerView.setAdapter(null);
					recyclerView = null;
				}

				if (wrappedAdapter != null) {
					WrapperAdapterUtils.releaseAll(wrappedAdapter);
					wrappedAdapter = null;
				}
			}
		});

		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The saved list carries both the dragged order and the checked flags; a hosting
				// MusicActivity then rebuilds its navigation menu.
				TabPrefs.saveTabs(getContext(), adapter.getItems());
				if (unwrapContext() instanceof MusicActivity) {
					((MusicActivity) unwrapContext()).updateNavigationMenu();
				}
			}
		});

		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		// Rebinds every row through the wrapper; the wrapper is null before onCreate and after
		// dismiss.
		if (wrappedAdapter != null) {
			wrappedAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle(R.string.change_tabs);
		View content = LayoutInflater.from(getContext()).inflate(R.layout.tab_dialog, null, false);

		recyclerView = (RecyclerView) content.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getContext()));

		// drag helpers
		dragHelper = new RecyclerViewDragDropManager();
		adapter = new TabAdapter(TabPrefs.getTabs(getContext()));
		// The RecyclerView gets the wrapped adapter rather than TabAdapter, and the manager is
		// attached once that adapter is set.
		wrappedAdapter = dragHelper.createWrappedAdapter(adapter);
		recyclerView.setAdapter(wrappedAdapter);
		dragHelper.attachRecyclerView(recyclerView);

		setView(content);

		super.onCreate(savedInstanceState);
	}

}
