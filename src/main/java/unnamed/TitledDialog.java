/*
 * Base AlertDialog with a custom title bar and a width based on screen size and orientation. On
 * creation it registers with the owning context for configuration changes, if that context is a
 * ConfigurationNotifier, and unregisters on dismiss. Titles are stored, not passed to AlertDialog,
 * and applied to the custom bar in onStart. show recomputes the width, skips a finishing activity
 * and logs rather than throws any failure.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;


/**
 * <p/>
 * The dialog that listens for changes taking into account of the theme.
 */
abstract class TitledDialog extends AlertDialog implements
        ConfigurationListener, DialogInterface.OnDismissListener {

    /**
     * Shown through the custom title bar, not AlertDialog's own title.
     */
    private CharSequence title;
    private Drawable icon;

    private TextView title_view;

    private ImageView icon_view;

    private View title_bar;

    /**
     * Dialogs start non-cancelable by outside touch; subclasses can turn this back on.
     */
    protected TitledDialog(Context context) {
        super(context);

        this.getWindow().setBackgroundDrawable(new ColorDrawable(AppUtils.getThemeAttrData(getContext(), R.attr.dialogBackground)));
        this.setCanceledOnTouchOutside(false);

        // The notifier is usually the activity behind the dialog's wrapped context, hence the
        // unwrap.
        Context context2 = unwrapContext();
        if (context2 instanceof ConfigurationNotifier) {
            ((ConfigurationNotifier) context2).addListener(this);
        }
        // The dialog listens to its own dismiss to unregister the configuration listener.
        this.setOnDismissListener(this);
    }

    /**
     * Uses 95% of the display width in portrait and 65% in landscape, rounded. For example, 1080px
     * portrait gives 1026px, and 1920px landscape gives 1248px.
     */
    private int calculateWidth(Configuration config) {
        boolean land = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        float coeff = 0.95F;
        if (land) {
            coeff = 0.65F;
        }
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return (int) (coeff * point.x + 0.5);
    }

    /**
     * Unwraps only one level, giving the direct base context.
     */
    protected Context unwrapContext() {
        final Context context = getContext();
        if (context instanceof ContextWrapper) {
            return ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Keeps the width in step with rotation; height still follows content.
        this.getWindow().setLayout(this.calculateWidth(config), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_title, null, false);
        title_bar = view;
        title_view = (TextView) view.findViewById(R.id.title);
        icon_view = (ImageView) view.findViewById(R.id.icon);
        // The custom title must be set before super.onCreate builds the layout.
        this.setCustomTitle(view);
        super.onCreate(paramBundle);
    }

    @Override
    public void onDismiss(DialogInterface paramDialogInterface) {
        Context context = unwrapContext();
        if (context instanceof ConfigurationNotifier) {
            ((ConfigurationNotifier) context).removeListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // With neither title nor icon the bar is hidden. Otherwise it shows, and the icon view is
        // hidden if no icon is set.
        if (TextUtils.isEmpty(this.title) && icon == null) {
            title_bar.setVisibility(View.GONE);
        } else {
            title_bar.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(title)) {
                title_view.setText(title);
            }

            if (icon != null) {
                icon_view.setImageDrawable(icon);
            } else {
                icon_view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setTitle(int paramInt) {
        // Resolves the resource and stores it like the text version, so it appears at the next
        // onStart.
        this.setTitle(getContext().getText(paramInt));
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public void show() {
        try {
            // Showing a dialog for a finishing activity would fail, so it is skipped.
            if ((unwrapContext() instanceof Activity) && ((Activity) unwrapContext()).isFinishing()) {
                return;
            }

            // The width is set before every show, so it reflects the current orientation.
            this.getWindow().setLayout(this.calculateWidth(getContext().getResources().getConfiguration()), WindowManager.LayoutParams.WRAP_CONTENT);
            super.show();
        } catch (Throwable e) {
            // Any failure to show is logged and swallowed, so callers never see an exception from
            // show.
            AppLog.logException(e);
        }
    }
}
