/*
 * Shows a mock screen drawn in a given theme's colors (a status bar, a toolbar, three track rows
 * and a floating button) so the user can confirm the choice. The constructor wraps the context in
 * the theme's resource and sets the window background. onCreate inflates the preview layout and
 * paints each part from the ThemeInfo fields. When premium is true, the positive button offers the
 * upgrade and Cancel moves to the neutral slot; otherwise the buttons are OK and Cancel.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ThemePreviewDialog extends TitledDialog {
    private ThemeInfo theme;

    public ThemePreviewDialog(Context context, ThemeInfo theme, boolean premium, OnClickListener listener) {
        // The dialog is built on a context themed with theme.themeRes, so the previewed theme's
        // attributes apply to it.
        super(new ContextThemeWrapper(context, theme.themeRes));

        // getWindow may return null, in which case the default background stays.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(theme.windowBackground));

        this.theme = theme;
        // The label strings come from the caller's context, not from the themed one.
        this.setButton(DialogInterface.BUTTON_POSITIVE, premium ? context.getString(R.string.upgrade_to, context.getString(R.string.app_name_pro)) : context.getString(R.string.ok), listener);
        this.setButton(premium ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }

    /**
     * The lint warning for literal text is suppressed because the track and artist names are fixed
     * sample text.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.theme_preview, null, false);

        View primaryView = view.findViewById(R.id.status_bar);
        // The status bar and the toolbar share colorPrimary.
        primaryView.setBackgroundColor(theme.colorPrimary);

        View toolbar = view.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(theme.colorPrimary);

        TextView titleName = (TextView) view.findViewById(R.id.name);
        titleName.setText(theme.name);
        titleName.setTextColor(theme.lightTextPrimary);

        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        titleTextView.setText(R.string.theme_confirm);
        titleTextView.setTextColor(theme.lightTextSecondary);

        // The first row's icon uses the accent color and the other two use the secondary text
        // color, so the accent stands out against the rest.
        Drawable accentDrawable = AppUtils.tintDrawable(getContext(), R.drawable.ve_pause, theme.colorAccent);
        Drawable secondaryDrawable = AppUtils.tintDrawable(getContext(), R.drawable.ve_play, theme.textColorSecondary);

        ((ImageView) view.findViewById(R.id.image1)).setImageDrawable(accentDrawable);
        ((ImageView) view.findViewById(R.id.image2)).setImageDrawable(secondaryDrawable);
        ((ImageView) view.findViewById(R.id.image3)).setImageDrawable(secondaryDrawable);

        TextView title1 = (TextView) view.findViewById(R.id.text1);
        title1.setText("Dummy Track #1");
        title1.setTextColor(theme.textColorPrimary);

        TextView subTitle1 = (TextView) view.findViewById(R.id.text2);
        subTitle1.setText("Dummy Artist #1");
        subTitle1.setTextColor(theme.textColorSecondary);

        TextView title2 = (TextView) view.findViewById(R.id.text3);
        title2.setText("Dummy Track #2");
        title2.setTextColor(theme.textColorPrimary);

        TextView subTitle2 = (TextView) view.findViewById(R.id.text4);
        subTitle2.setText("Dummy Artist #2");
        subTitle2.setTextColor(theme.textColorSecondary);

        TextView title3 = (TextView) view.findViewById(R.id.text5);
        title3.setText("Dummy Track #3");
        title3.setTextColor(theme.textColorPrimary);

        TextView subTitle3 = (TextView) view.findViewById(R.id.text6);
        subTitle3.setText("Dummy Artist #3");
        subTitle3.setTextColor(theme.textColorSecondary);

        // All five item backgrounds use windowBackground, so the rows match the window color set
        // in the constructor.
        view.findViewById(R.id.item1).setBackgroundColor(theme.windowBackground);
        view.findViewById(R.id.item2).setBackgroundColor(theme.windowBackground);
        view.findViewById(R.id.item3).setBackgroundColor(theme.windowBackground);
        view.findViewById(R.id.item4).setBackgroundColor(theme.windowBackground);
        view.findViewById(R.id.item5).setBackgroundColor(theme.windowBackground);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Only the tint comes from colorAccent; the shuffle icon is loaded with the dialog
        // context's theme.
        fab.setBackgroundTintList(ColorStateList.valueOf(theme.colorAccent));
        fab.setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), R.drawable.ve_shuffle, getContext().getTheme()));

        this.setView(view);
        super.onCreate(savedInstanceState);
    }
}
