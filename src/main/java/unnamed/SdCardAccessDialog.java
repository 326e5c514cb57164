/*
 * Asks the user to grant access to a storage volume through the system document-tree picker. The
 * dialog hands its outcome back through the shared extSdLock object. OK clears the dirty flag and
 * starts the picker for the given request code. Cancel, back or a failure to launch sets the flag
 * and wakes one thread waiting on the lock.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;


public class SdCardAccessDialog extends TitledDialog implements DialogInterface.OnCancelListener {

    public SdCardAccessDialog(final Activity activity, final int requestCode) {
        super(activity);

        this.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            @TargetApi(21)
            public void onClick(DialogInterface dialog, int which) {
                // Cleared before launching so a waiting thread can tell a started grant from a
                // cancellation.
                ExtSdUtils.extSdLock.dirty = false;
                try {
                    // OPEN_DOCUMENT_TREE needs API 21, hence the target annotation.
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    // If no activity can handle the intent, this is treated as a cancel so the
                    // waiter still wakes.
                    SdCardAccessDialog.this.onCancel(dialog);
                }
            }
        });

        this.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdCardAccessDialog.this.onCancel(dialog);
            }
        });
        // Back and outside cancels also go through onCancel, so every way out except a launched
        // picker signals the lock.
        this.setOnCancelListener(this);


    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The flag is set before notify so the woken thread reads it as cancelled; notify wakes
        // just one waiter.
        ExtSdUtils.extSdLock.dirty = true;
        synchronized (ExtSdUtils.extSdLock) {
            ExtSdUtils.extSdLock.notify();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.grant_access, null, false);
        this.setView(view);

        TextView message_view = (TextView) view.findViewById(R.id.message);
        String label = AppUtils.getStorageLabel(getContext());
        // Falls back to a generic SD card name when no storage label is found.
        String text = getContext().getString(R.string.sd_card_message, label == null ? getContext().getString(R.string.sd_card) : label,
                getContext().getString(R.string.app_name_pro));
        message_view.setText(text);
        super.onCreate(savedInstanceState);
    }
}
