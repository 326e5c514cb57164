/*
 * Lists the folder paths stored through ExcludeFolderDao, each with an icon, its last name
 * segment, its full path and a remove button. onFinished is the single refresh point: it re-reads
 * the whole list from the database after setup, after each removal, and whenever the Callback is
 * signalled. Tapping or long-pressing a remove listener deletes that path and refreshes. The add
 * menu item opens a FolderDialog.
 */
package com.draravel.play;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.play.dialog.FolderDialog;

import java.io.File;
import java.util.List;

import unnamed.R;
import unnamed.Callback;
import unnamed.AppUtils;
import android.support.v4.content.ContextCompat;
import unnamed.AppLog;
import unnamed.ExcludeFolderDao;
import unnamed.RecyclerAdapterBase;
import unnamed.ViewHolderBase;

public class ExcludeActivity extends MusicActivity implements Callback {

    /**
     * Created lazily on the first onFinished, then reused with its items swapped.
     */
    private FolderAdapter adapter;
    private RecyclerView recyclerView;

    private TextView emptyView;

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.exclude);
        // set title
        setTitle(R.string.exclude_folder);

        // recycle view
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(this));

        // empty view
        emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_folder_excluded);

        // Performs the first load, which also creates the adapter.
        onFinished();
    }

    @Override
    public void onFinished() {
        // Re-queries the full list every time. Later loads replace the adapter's items and redraw
        // every row, because no per-row change is tracked.
        List<String> folders = ExcludeFolderDao.getExcludedFolders(getDatabaseHelper());
        if (adapter == null) {
            adapter = new FolderAdapter(folders);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(folders);
            adapter.notifyDataSetChanged();
        }

        // The empty message shows only when the query returned no paths.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Bound to one path, so each row deletes exactly the folder it shows. A long click does the
     * same as a tap and consumes the event.
     */
    class RemoveFolderListener implements View.OnClickListener, View.OnLongClickListener {

        private final String path;

        private RemoveFolderListener(String path) {
            this.path = path;
        }

        @Override
        public void onClick(View v) {
            // Deletes the path and then reloads everything, so the list and the empty message stay
            // in step with the database.
            ExcludeFolderDao.removeExcludedFolder(getDatabaseHelper(), path);
            onFinished();
        }

        @Override
        public boolean onLongClick(View v) {
            onClick(v);
            return true;
        }
    }

    class FolderViewHolder extends ViewHolderBase {

        private ImageView icon;
        private ImageView removeButton;

        private TextView name;
        private TextView pathText;

        public FolderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void bindViews(View v) {
            icon = (ImageView) v.findViewById(R.id.icon);
            removeButton = (ImageView) v.findViewById(R.id.button);

            name = (TextView) v.findViewById(R.id.text1);
            pathText = (TextView) v.findViewById(R.id.text2);
        }
    }

    /**
     * Both icons are built once per adapter and shared by every row. The remove icon is mutated
     * before tinting so its color filter stays off other users of that drawable.
     */
    class FolderAdapter extends RecyclerAdapterBase {

        private Drawable folderIcon;
        private Drawable removeIcon;

        public FolderAdapter(List<String> items) {
            super(R.layout.folder_exclude, items);

            int color = AppUtils.getThemeAttrData(ExcludeActivity.this, android.R.attr.textColorSecondary);
            folderIcon = AppUtils.tintDrawable(ExcludeActivity.this,
                    R.drawable.ve_folder_mini, color);

            removeIcon = ContextCompat.getDrawable(ExcludeActivity.this,
                    R.drawable.notification_close_normal).mutate();
            removeIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        @Override
        protected FolderViewHolder createHolder(View view) {
            return new FolderViewHolder(view);
        }

        @Override
        protected void bindItem(ViewHolderBase holder, Object obj) {
            FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
            String path = (String) obj;
            bindFolder(folderViewHolder, path);
        }

        protected void bindFolder(FolderViewHolder holder, String path) {
            holder.icon.setImageDrawable(folderIcon);
            holder.removeButton.setImageDrawable(removeIcon);

            holder.pathText.setText(path);

            // get the name of it
            int index = path.lastIndexOf(File.separator);
            // Shows the text after the last separator. For example, "/music/rock" shows "rock", a
            // path with no separator shows whole, and a path ending in a separator shows an empty
            // name.
            holder.name.setText(index >= 0 ? path.substring(index + 1) : path);

            // A fresh listener on every bind keeps a recycled row pointing at the path it now
            // shows.
            RemoveFolderListener listener = new RemoveFolderListener(path);
            holder.removeButton.setOnClickListener(listener);
            holder.removeButton.setOnLongClickListener(listener);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add item is always shown in the app bar.
        MenuItem item = menu.add(0, R.id.menu_add, 0, R.string.add);
        item.setIcon(R.drawable.ic_add_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        if (item.getItemId() == R.id.menu_add) {
            // If showing the dialog throws IllegalStateException, the exception is logged and the
            // item still counts as handled.
            try {
                new FolderDialog().show(getSupportFragmentManager(), "folder dialog");
            } catch (IllegalStateException e) {
                AppLog.logException(e);
            }

            ret = true;
        } else if (item.getItemId() == android.R.id.home) {
            // Home closes the screen directly.
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
}
