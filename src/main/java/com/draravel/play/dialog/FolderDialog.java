/*
 * Shows a dialog for browsing folders under external storage and checking several of them.
 * Pressing OK stores each checked folder's path as an excluded folder in the host activity's
 * database. Each start lists the storage root, and every folder change through loadFolder clears
 * the checked set and lists that folder's subfolders on a background task. The adapter's
 * checkboxes add to and remove from selectedFolders, which also decides whether OK is enabled. The
 * shared parentFolder instance marks the "up" row and is recognised by identity.
 */
package com.draravel.play.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.play.MusicActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.R;
import unnamed.AppUtils;
import unnamed.ArrayAdapterBase;
import unnamed.Callback;
import unnamed.ExcludeFolderDao;
import android.support.v7.app.AlertDialog;
import unnamed.ThreadPools;

public class FolderDialog extends DialogFragment {

    /**
     * Compared with == in the adapter and the click handler, so only this one instance is treated
     * as the up row.
     */
    private static final File parentFolder = new File("..");
    /**
     * Cleared on every folder change, so checks never carry over between folders. As a HashSet,
     * checking the same folder twice keeps one entry.
     */
    private final Set<File> selectedFolders = new HashSet<>();
    private int secondaryTextColor;
    private Drawable folderIcon;
    private Drawable upIcon;
    private TextView pathTitle;
    private FrameLayout folderFrame;
    private View progressView;
    private FolderAdapter folderAdapter;
    /**
     * Read by the background listing and by the up row's click handler.
     */
    private File currentFolder;

    /**
     * Needs pathTitle, progressView and folderAdapter, which FolderPickerDialog.onCreate assigns.
     * onStart calls this only after super.onStart has shown the dialog, so that onCreate has
     * already run.
     */
    private void loadFolder(final File source) {
        selectedFolders.clear();
        currentFolder = source;

        pathTitle.setText(source.getPath());
        // The selection was just cleared, so this disables OK at once.
        updateOkButton();

        new AsyncTask<Void, Void, List<File>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<File> doInBackground(Void... params) {
                List<File> newFolders = new ArrayList<>();

                File[] files = null;
                try {
                    // listFiles returns null when the path is not a readable directory. Both that
                    // and a thrown error leave an empty list, with at most the up row in it.
                    files = currentFolder.listFiles();
                } catch (Throwable t) {
                    // An unknown error occurs when listing files.
                    // ignored
                }

                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            newFolders.add(file);
                        }
                    }
                }

                // Names are lower-cased in the default locale before comparing, so case does not
                // decide order. Example: "Alpha", "beta", "Gamma" sort in that order, not with
                // "Gamma" before "beta".
                Collections.sort(newFolders, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return lhs.getName().toLowerCase(Locale.getDefault())
                                .compareTo(rhs.getName().toLowerCase(Locale.getDefault()));
                    }
                });

                // The up row goes first, and only when the folder has a parent; for "/" getParent
                // is null, so no up row is added.
                if (currentFolder.getParent() != null) {
                    newFolders.add(0, parentFolder);
                }

                return newFolders;
            }

            @Override
            protected void onPostExecute(List<File> result) {
                super.onPostExecute(result);
                // Runs on the UI thread. It swaps in the new list and hides the spinner, and
                // INVISIBLE keeps the spinner's layout space.
                folderAdapter.setItems(result);
                folderAdapter.notifyDataSetChanged();
                progressView.setVisibility(View.INVISIBLE);
            }
        }.executeOnExecutor(ThreadPools.serialExecutor);
    }

    /**
     * Before the dialog exists the instanceof check fails and nothing happens. Otherwise OK is
     * enabled only while at least one folder is checked.
     */
    private void updateOkButton() {
        if (getDialog() instanceof AlertDialog) {
            AppUtils.setButtonEnabledState(((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE),
                    !selectedFolders.isEmpty());
        }
    }

    /**
     * Change the layout height for better layout according to screen size and
     * orientation.
     */
    private void adjustLayoutHeight(Configuration config) {
        // Example: a phone in portrait with a 640 dp screen gets min(640 - 130, 384) = 384 dp. In
        // landscape with 360 dp it gets 360 - 130 = 230 dp. The dp result is then converted to
        // pixels for the frame height.
        int screenHeight = config.screenHeightDp;
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isTablet = AppUtils.isTablet(config);

        int adjustment = isTablet ? 150 : 130;

        int layoutHeight;
        if (isLandscape) {
            layoutHeight = screenHeight - adjustment;
        } else {
            layoutHeight = Math.min(screenHeight - adjustment, (int) (screenHeight * 0.6));
        }

        layoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, layoutHeight,
                getActivity().getResources().getDisplayMetrics());

        folderFrame.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                layoutHeight
        ));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new FolderPickerDialog(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once and reused to tint the folder, up and home icons.
        secondaryTextColor = AppUtils.getThemeAttrData(getActivity(), android.R.attr.textColorSecondary);

        folderIcon = AppUtils.tintDrawable(getActivity(), R.drawable.ve_folder_mini, secondaryTextColor);
        upIcon = AppUtils.tintDrawable(getActivity(), R.drawable.ve_left, secondaryTextColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start of the fragment reloads the storage root, so the dialog opens at the top
        // with nothing checked.
        loadFolder(Environment.getExternalStorageDirectory());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the list height from the new screen size and orientation.
        adjustLayoutHeight(newConfig);
    }

    class FolderAdapter extends ArrayAdapterBase<File> {

        public FolderAdapter(Context context) {
            super(context, R.layout.folder_entry);
        }

        @Override
        protected View createView(ViewGroup parent, int viewResourceId) {
            View view = super.createView(parent, viewResourceId);
            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.iconView = (ImageView) view.findViewById(R.id.icon);
            holder.checkBox = (CheckBox) view.findViewById(R.id.button);
            view.setTag(holder);
            return view;
        }

        @Override
        protected void bindView(View view, Context context, final File file) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.nameView.setText(file.getName());

            // Row views are recycled, so each branch sets the icon, visibility and listener. The
            // up row clears the listener so a recycled checkbox cannot change the selection.
            if (file == parentFolder) {
                holder.iconView.setImageDrawable(upIcon);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.checkBox.setOnCheckedChangeListener(null);
            } else {
                holder.iconView.setImageDrawable(folderIcon);
                holder.checkBox.setVisibility(View.VISIBLE);
                // The listener is attached before setChecked, so a recycled checkbox reports to
                // this row's file. Restoring the state may fire it, which re-adds an already
                // checked file or removes an unchecked one: no change, then OK is refreshed.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectedFolders.add(file);
                        } else {
                            selectedFolders.remove(file);
                        }

                        updateOkButton();
                    }
                });
                holder.checkBox.setChecked(selectedFolders.contains(file));
            }
        }
    }

    /**
     * Cached in each row view's tag by createView, so bindView avoids repeated findViewById calls.
     */
    private final class ViewHolder {
        TextView nameView;
        ImageView iconView;
        CheckBox checkBox;
    }

    class FolderPickerDialog extends AlertDialog {

        protected FolderPickerDialog(Context context) {
            super(context);
            // Touching outside does not dismiss the dialog.
            setCanceledOnTouchOutside(false);
            setButton(Dialog.BUTTON_POSITIVE, FolderDialog.this.getText(R.string.ok), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Saving happens only when the host is a MusicActivity, which supplies the
                    // database helper. Each checked path is added as its own excluded folder. Then
                    // a host that is also a Callback is told the work is done.
                    if (getActivity() instanceof MusicActivity) {
                        SQLiteOpenHelper helper = ((MusicActivity) getActivity()).getDatabaseHelper();
                        for (File folder : selectedFolders) {
                            ExcludeFolderDao.addExcludedFolder(helper, folder.getPath());
                        }

                        if (getActivity() instanceof Callback) {
                            ((Callback) getActivity()).onFinished();
                        }
                    }
                }
            });
            // Cancel has no listener, so it only dismisses the dialog.
            setButton(Dialog.BUTTON_NEGATIVE, FolderDialog.this.getText(R.string.cancel),
                    (DialogInterface.OnClickListener) null);
        }

        @Override
        @SuppressLint("InflateParams")
        protected void onCreate(Bundle savedInstanceState) {
            // The title and content views are built before super.onCreate, so they are in place
            // when the AlertDialog installs its content.
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            View titleView = inflater.inflate(R.layout.path_title, null, false);
            pathTitle = (TextView) titleView.findViewById(R.id.title);
            // Selected state lets a long path scroll as a marquee, if the layout enables marquee
            // ellipsizing.
            pathTitle.setSelected(true);
            ImageView home = (ImageView) titleView.findViewById(R.id.homeImage);
            // mutate gives this drawable its own state, so the color filter does not tint other
            // uses of the same resource.
            Drawable homeIcon = getResources().getDrawable(R.drawable.ic_home).mutate();
            homeIcon.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_ATOP);
            home.setImageDrawable(homeIcon);
            titleView.findViewById(R.id.homeBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadFolder(Environment.getExternalStorageDirectory());
                }
            });

            setCustomTitle(titleView);

            View view = inflater.inflate(R.layout.directory, null, false);
            folderFrame = (FrameLayout) view.findViewById(R.id.frame);
            progressView = view.findViewById(R.id.progress);
            ListView listView = (ListView) view.findViewById(R.id.listView);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    File folder = (File) parent.getItemAtPosition(position);

                    // The up row moves to the parent folder. A plain row opens only if it is still
                    // a directory when tapped.
                    if (folder == parentFolder) {
                        if (currentFolder.getParentFile() != null) {
                            loadFolder(currentFolder.getParentFile());
                        }
                    } else if (folder.isDirectory()) {
                        loadFolder(folder);
                    }
                }
            });
            folderAdapter = new FolderAdapter(getActivity());
            listView.setAdapter(folderAdapter);

            // The initial height uses the current configuration; later changes arrive through
            // onConfigurationChanged.
            adjustLayoutHeight(getActivity().getResources().getConfiguration());

            setView(view);

            super.onCreate(savedInstanceState);

            // Looked up after super.onCreate, once the dialog layout exists. If found, the
            // buttons, title and content all get the theme's dialogBackground color.
            View buttonPanel = findViewById(R.id.buttonPanel);
            if (buttonPanel != null) {
                int backgroundColor = AppUtils.getThemeAttrData(getContext(),
                        R.attr.dialogBackground);

                buttonPanel.setBackgroundColor(backgroundColor);
                titleView.setBackgroundColor(backgroundColor);
                view.setBackgroundColor(backgroundColor);
            }
        }
    }
}
