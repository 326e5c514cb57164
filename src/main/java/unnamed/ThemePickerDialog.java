/*
 * Shows a grid of themes, marks the current one and applies a theme once it is confirmed in a
 * preview dialog. The public constructor builds the normal picker; its Preview button opens a
 * second instance in pro mode, listing only themes from index 3 on, where confirming a preview
 * opens a store listing instead of applying. In normal mode, when AppUtils.initBaseApplication
 * returns false, only the first three themes are listed and upgrade and preview buttons are added.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.draravel.play.view.ThemeView;

import java.util.List;

public class ThemePickerDialog extends TitledDialog {

	class ThemeAdapter extends ArrayAdapterBase<ThemeInfo> {

		public ThemeAdapter(Context context, List<ThemeInfo> objects) {
			super(context, R.layout.theme_item, objects);
		}

		@Override
		protected View createView(ViewGroup parent, int position) {
			// The inflated root must be a ThemeView; it is cached in a ThemeHolder tag so bindView
			// needs no lookups on reused cells.
			View convertView = super.createView(parent, position);

			ThemeHolder holder = new ThemeHolder();
			holder.themeView = (ThemeView) convertView;

			convertView.setTag(holder);

			return convertView;
		}

		@Override
		protected void bindView(View convertView, Context context, ThemeInfo entry) {
			ThemeHolder holder = (ThemeHolder) convertView.getTag();

			holder.themeView.setTheme(entry);
			holder.themeView.setOnClickListener(new ThemeClickListener(entry));
			// TextUtils.equals accepts null, so a null currentTheme checks no cell whose theme has
			// a name.
			holder.themeView.setChecked(TextUtils.equals(currentTheme, entry.name));
		}
	}

	class ThemeClickListener implements View.OnClickListener {

		private final ThemeInfo theme;

		private ThemeClickListener(ThemeInfo theme) {
			this.theme = theme;
		}

		@Override
		public void onClick(View view) {
			Dialog dialog = new ThemePreviewDialog(unwrapContext(), theme, pro, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The picker closes before either branch runs.
					dismiss();

					if (pro) {
						EventTracker.track("upgrade", "Theme Preview", theme.name);
						AppUtils.openInMarket(getContext(), "com.example.player.pro", "PulsarPreview");
					} else {
						// Confirming the current theme only closes the picker; otherwise the name
						// is saved and currentTheme updated before the host is recreated, when the
						// unwrapped context is an Activity.
						if (!TextUtils.equals(currentTheme, theme.name)) {
							ThemeHelper.setThemeName(getContext(), theme.name);

							// The tracking label depends on initBaseApplication, not on the pro
							// flag.
							final String theType = AppUtils.initBaseApplication(getContext()) ? "theme pro"
									: "theme lite";
							currentTheme = theme.name;
							EventTracker.track("theme", theType, currentTheme);
							Context context = unwrapContext();
							if (context instanceof Activity) {
								((Activity) context).recreate();
							}
						}
					}
				}

			});
			dialog.show();

		}
	}

	class ThemeHolder {
		private ThemeView themeView;

		private ThemeHolder() {
		}
	}

	private String currentTheme;
	private final List<ThemeInfo> themes;
	private final boolean pro;

	public ThemePickerDialog(Context context) {
		this(context, false);
	}

	private ThemePickerDialog(Context context, boolean pro) {
		super(context);

		this.pro = pro;

		setCanceledOnTouchOutside(true);

		currentTheme = ThemeHelper.getThemeName(context);

		List<ThemeInfo> allThemes = ThemeHelper.getThemeInfos(context);
		if (this.pro) {
			// Both subList calls need at least three themes and return views of allThemes rather
			// than copies.
			themes = allThemes.subList(3, allThemes.size());
		} else {
			if (AppUtils.initBaseApplication(context)) {
				themes = allThemes;
			} else {
				themes = allThemes.subList(0, 3);

				setButton(DialogInterface.BUTTON_POSITIVE,
						context.getString(
								R.string.upgrade_to, context.getString(R.string.app_name_pro)),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										EventTracker.track("upgrade", "Theme Picker", "Theme");
										AppUtils.openInMarket(getContext(), "com.example.player.pro", "PulsarTheme");
									}
								});

				setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.preview), new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Dialog dialog1 = new ThemePickerDialog(unwrapContext(), true);
						dialog1.show();
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (pro) {
			setTitle(getContext().getString(R.string.theme_picker) + " - "
					+ getContext().getString(R.string.app_name_pro));
		} else {
			setTitle(R.string.theme_picker);
		}

		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.theme_picker, null, false);
		GridView grid = (GridView) contentView.findViewById(R.id.grid);
		grid.setAdapter(new ThemeAdapter(getContext(), themes));

		TextView proText = (TextView) contentView.findViewById(R.id.text);
		proText.setText(getContext().getString(R.string.pro_themes,
				getContext().getString(R.string.app_name_pro)));
		proText.setTextColor(AppUtils.getThemeAttrData(unwrapContext(), R.attr.textSecondary));
		// Hidden in pro mode or when initBaseApplication returns true, the same cases in which no
		// upgrade button is added.
		proText.setVisibility(AppUtils.initBaseApplication(getContext()) || pro ? View.GONE : View.VISIBLE);

		setView(contentView);

		super.onCreate(savedInstanceState);
	}

}
