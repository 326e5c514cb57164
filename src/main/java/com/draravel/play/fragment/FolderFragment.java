/*
 * Lists music folders in one of two modes chosen by the integer preference "folderShow": 0 gives a
 * flat list of folders from the media library, and any other value browses the directory tree from
 * the current directory, showing its subfolders (headed by a parent row when the directory has a
 * parent) followed by its songs. The first load runs synchronously in onResume once the view
 * exists, and later loads run through onFinished as a background task on a serial executor that
 * swaps the shared folders and songs lists on the UI thread. FolderAdapter reads those lists and
 * the foldersOnly flag directly, placing folder rows first and song rows after them. A floating
 * shuffle button slides out of the way while scrolling and only acts when songs are listed, while
 * each folder row's popup menu loads that folder's songs to play, queue, add to a playlist or
 * delete, or excludes the folder.
 */
package com.draravel.play.fragment;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.play.FolderActivity;
import com.draravel.play.MusicActivity;
import com.draravel.play.model.Folder;
import com.draravel.play.model.Song;
import com.draravel.play.view.FastScroller;
import com.draravel.play.view.RippleView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.support.v4.app.Fragment;
import unnamed.AppLog;
import unnamed.AppRater;
import unnamed.AppUtils;
import unnamed.Callback;
import unnamed.DeleteConfirmDialog;
import unnamed.DeleteSongsTask;
import android.support.graphics.drawable.VectorDrawableCompat;
import unnamed.EventTracker;
import unnamed.ExcludeFolderDao;
import unnamed.MediaComparators;
import unnamed.MediaLibrary;
import unnamed.MediaLoaders;
import unnamed.PlayQueueUtils;
import unnamed.PlayStateEvent;
import unnamed.PlaybackState;
import unnamed.PriorityTask;
import unnamed.QueueController;
import unnamed.R;
import unnamed.SongChangedEvent;
import unnamed.SongItemBinder;
import unnamed.SongStrings;
import unnamed.SongViewHolder2;
import unnamed.SourceListener;
import unnamed.TintedStateDrawable;
import unnamed.ThreadPools;
import unnamed.ViewHolderBase;
import unnamed.AddToPlaylistDialog;

public class FolderFragment extends Fragment implements Callback, SourceListener {

	/**
	 * Sentinel row for moving up one directory; it is compared by reference (==), so a library
	 * folder with the same name never counts as the parent row.
	 */
	private static final Folder PARENT_FOLDER = new Folder("..");

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private FolderAdapter adapter;
	private TextView emptyView;

	private FloatingActionButton fab;
	/**
	 * Most recent load started by onFinished; one that has not finished yet is cancelled before
	 * the next is created.
	 */
	private AsyncTask<Void, Void, Pair<List<Folder>, List<Song>>> loadTask;

	/**
	 * Directory browsed in tree mode; getCurrentDir sets it to the external storage root on first
	 * use, and ParentFolderClickListener moves it up or down.
	 */
	private File currentDir;
	/**
	 * Directory the list was last scrolled to the top for; comparing it with currentDir lets a
	 * refresh of the same directory keep the scroll position.
	 */
	private File lastDir;

	/**
	 * Shared with FolderAdapter: adapter positions 0 to folders.size() - 1 are these rows, and in
	 * tree mode the first entry may be PARENT_FOLDER.
	 */
	private List<Folder> folders = new ArrayList<Folder>();
	/**
	 * Shown only when foldersOnly is false, at adapter positions folders.size() onward, so
	 * position p maps to index p - folders.size().
	 */
	private List<Song> songs = new ArrayList<Song>();

	private LayoutInflater inflater;
	/**
	 * Whether the FAB rests on screen; it decides which scroll direction is added to scrollAccum.
	 */
	private boolean fabShown = true;
	
	// not visible by default
	private boolean visible = false;

	/**
	 * Sum of scroll deltas moving toward a FAB toggle, reset to 0 on each toggle. Example: while
	 * shown, scrolls of 10, 10 and 10 reach 30, which passes 25 and hides the FAB.
	 */
	private int scrollAccum = 0;

	/**
	 * True for the flat folder list ("folderShow" equal to 0), false for directory browsing with
	 * songs; changed only in onResume and in the load task's onPostExecute.
	 */
	private boolean foldersOnly = true;
	
	private TextView pathView;
	private View divider;
	
	/**
	 * Last known playback state and playing song id, read by songBinder to mark the playing row;
	 * -1 means no song is known yet.
	 */
	private  PlaybackState playbackState = PlaybackState.STATE_NONE;
	private long playingSongId = -1L;
	
	@Override
	public void onSongsLoaded(SongChangedEvent event) {
		// Takes the new song id but keeps the current playback state.
		updatePlaybackState(event.song.id, playbackState);
	}
	
	@Override
	public void onPlaylistLoaded(PlayStateEvent event) {
		// Keeps the current song id but takes the new playback state.
		updatePlaybackState(playingSongId, event.state);
	}
	
	private void updatePlaybackState(long songId, PlaybackState state) {
		// Redraws only when the song differs or the state does not match per
		// PlaybackState.matchesState; in folders-only mode there are no song rows, so no redraw is
		// needed.
		if (songId != playingSongId || !PlaybackState.matchesState(playbackState, state)) {
		  this.playingSongId = songId;
		  this.playbackState = state;
		  
		  if (!foldersOnly && adapter != null) {
			adapter.notifyDataSetChanged();
		  }
		}
	}
	
	private void setupFab() {
		if (fab != null) {
			// The FAB is looked up in the activity's layout, so its icon, description and click
			// action are set again whenever this fragment becomes visible.
			fab.setImageDrawable(VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ve_shuffle, getActivity().getTheme()));
			fab.setContentDescription(getString(R.string.shuffle));
			fab.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (getActivity() instanceof MusicActivity) {
						QueueController queueController = ((MusicActivity) getActivity()).getPlayer();

						// Shuffle requires a player, tree mode and at least one listed song; in
						// folders-only mode a tap does nothing.
						if (queueController != null && !foldersOnly && !songs.isEmpty()) {
							// The shown list is copied so the shuffle below does not reorder the
							// rows; queue ids are taken in displayed order before the shuffled
							// copy is queued from index 0.
							List<Song> playQueue = new ArrayList<Song>(songs);
							queueController.setQueueIds(PlayQueueUtils.toIds(playQueue));
							Collections.shuffle(playQueue);
							queueController.setQueueFrom(playQueue, 0, true);
							AppRater.showRatePromptIfNeeded(getActivity());
						}
					}
				}
			});
		}
	}
	
	private void showFab() {
		fab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
		// Resetting the sum means the next hide needs a fresh scroll of more than 25 pixels.
		scrollAccum = 0;
		fabShown = true;
	}

	private void hideFab() {
		// Height plus margin plus one pixel moves the button fully past its margin; e.g. a 56 px
		// button with a 16 px margin slides down 73 px.
		int offset = fab.getHeight() + getResources().getDimensionPixelOffset(R.dimen.fab_margin) + 1;
		fab.animate().translationY(offset).setInterpolator(new AccelerateInterpolator(2)).start();
		scrollAccum = 0;
		fabShown = false;
	}

	private void updateEmptyView() {
		// The empty message shows only once an adapter exists and has no rows, so it stays hidden
		// before the first load.
		int visibility = adapter != null && adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE;
		emptyView.setVisibility(visibility);
	}

	/**
	 * Opens a FolderActivity with the folder passed as the "folder" extra; used for row taps in
	 * folders-only mode, and does nothing when the fragment is detached.
	 */
	class FolderOpenListener implements View.OnClickListener {

		private Folder folder;

		public FolderOpenListener(Folder folder) {
			this.folder = folder;
		}

		@Override
		public void onClick(View view) {
			if (getActivity() != null) {
				Intent intent = new Intent(getActivity(), FolderActivity.class);
				intent.putExtra("folder", folder);
				startActivity(intent);
			}
		}

	}

	/**
	 * Popup menu for one folder row, opened by a tap or long press on its menu button or a long
	 * press on the row.
	 */
	class FolderMenuListener implements View.OnClickListener, View.OnLongClickListener,
			PopupMenu.OnMenuItemClickListener {

		private final Folder folder;
		/**
		 * The anchor is held weakly; if it has been collected, the popup anchors on the clicked
		 * view instead.
		 */
		private final WeakReference<View> anchorRef;

		public FolderMenuListener(Folder folder, View anchor) {
			this.folder = folder;
			this.anchorRef = new WeakReference<View>(anchor);
		}

		@Override
		public void onClick(View v) {
			// Any failure while building or showing the popup is logged instead of propagating to
			// the click handler.
			try {
				View anchor = anchorRef.get() == null ? v : anchorRef.get();
				PopupMenu popup = new PopupMenu(v.getContext(), anchor);
				popup.inflate(R.menu.folder_menu);
				popup.setOnMenuItemClickListener(this);

				popup.show();
			} catch (Throwable e) {
				AppLog.logException(e);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			onClick(v);
			// Returning true consumes the long press so no plain click follows it.
			return true;
		}

		@Override
		public boolean onMenuItemClick(final MenuItem item) {
			final int id = item.getItemId();

			if (id == R.id.play) {
				// Each song action first loads the folder's songs on the serial executor; the last
				// argument is true in tree mode.
				new MediaLoaders.FolderSongLoader(getActivity(), folder, 9, !foldersOnly) {

					@Override
					protected void onSongsLoaded(List<Song> songs) {
						// The rate prompt is considered only when playback actually started.
						if (PlayQueueUtils.playSongFrom(getActivity(), songs, null)) {
						   AppRater.showRatePromptIfNeeded(getActivity());
						}
					}
				}.executeOnExecutor(ThreadPools.serialExecutor);
			} else if (id == R.id.add2playlist) {
				new MediaLoaders.FolderSongLoader(getActivity(), folder, 9, !foldersOnly) {

					@Override
					protected void onSongsLoaded(List<Song> songs) {
						// The load may finish after the fragment is detached, and then no dialog
						// is shown; an empty folder shows none either.
						if (getActivity() == null) {
							return;
						}

						if (songs.size() > 0) {
							AddToPlaylistDialog dialog = new AddToPlaylistDialog(getActivity(),
									songs, folder.name);
							dialog.show();
						}
					}
				}.executeOnExecutor(ThreadPools.serialExecutor);
			} else if (id == R.id.add2queue) {
				new MediaLoaders.FolderSongLoader(getActivity(), folder, 9, !foldersOnly) {

					@Override
					protected void onSongsLoaded(List<Song> songs) {
						// The count is captured before the list is handed to addToQueue, and the
						// toast appears only when queuing succeeded.
						final int size = songs.size();
						if (PlayQueueUtils.addToQueue(getActivity(), songs)) {
							Toast.makeText(getActivity(), SongStrings.addSongToQueueText(
									getResources(), size), Toast.LENGTH_LONG).show();
						}
					}
				}.executeOnExecutor(ThreadPools.serialExecutor);
			} else if (id == R.id.exclude) {
				if (getActivity() instanceof MusicActivity && folder != null) {
					// The exclusion is stored in the activity's database, then onFinished reloads
					// the lists.
					ExcludeFolderDao.addExcludedFolder(((MusicActivity) getActivity()).getDatabaseHelper(), folder.path);
					
					// trigger fragment reload
					onFinished();
				}
			} else if (id == R.id.delete) {
				new MediaLoaders.FolderSongLoader(getActivity(), folder, 9, !foldersOnly) {

					@Override
					protected void onSongsLoaded(List<Song> songs) {
						if (getActivity() != null) {
							// The delete runs from the confirmation dialog's listener, using the
							// dialog's own song list.
							new DeleteConfirmDialog(getActivity(), songs,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											new DeleteSongsTask(getActivity(),
													((DeleteConfirmDialog) dialog).getSongs()) {

												@Override
												protected void onPrepareDelete(ContentResolver resolver) {
													if (resolver != null) {
														// Before the songs are deleted,
														// MediaLibrary.deleteFolderSongs is given the
														// folder, skipped when there is no resolver.
														MediaLibrary.deleteFolderSongs(resolver, folder);
													}
												}

												@Override
												protected void onResult(Object rv) {
													// The folder is looked up by current position
													// because the list may have been reloaded meanwhile;
													// if it is gone, no row is removed.
													int index = folders.indexOf(folder);
													if (index != -1) {
														folders.remove(index);
														adapter.notifyItemRemoved(index);
														updateEmptyView();
													}
												}

											}.executeOnExecutor(ThreadPools.serialExecutor);
										}

									}).show();
						}
					}
				}.executeOnExecutor(ThreadPools.serialExecutor);
			}

			// Every menu item, including one with no branch above, is reported as handled.
			return true;
		}

	}
	
	/**
	 * Navigation for tree-mode rows: the parent row moves up one directory, any other folder moves
	 * into its path, and onFinished then reloads the lists for the new directory.
	 */
	class ParentFolderClickListener implements View.OnClickListener {

		private Folder folder;

		public ParentFolderClickListener(Folder folder) {
			this.folder = folder;
		}

		@Override
		public void onClick(View view) {
			File current = getCurrentDir();
			if (folder == PARENT_FOLDER) {
			   // The parent row is only added when the directory has a parent, so the parent file
			   // taken here exists when it is tapped.
			   currentDir = current.getParentFile();
			} else {
			   currentDir = new File(folder.path);
			}
			
			onFinished();
		}

	}

	/**
	 * Row holder for folders-only mode, built on the song layout, with text3 showing the folder's
	 * song count.
	 */
	class FolderViewHolder extends ViewHolderBase {

		private RippleView ripple;
		
		private ImageView icon;
		private ImageView button;

		private TextView title;
		private TextView subtitle;
		
		private TextView count;
		
		public FolderViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		protected void bindViews(View itemView) {
			ripple = (RippleView) itemView.findViewById(R.id.ripple);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			button = (ImageView) itemView.findViewById(R.id.button);
			title = (TextView) itemView.findViewById(R.id.text1);
			subtitle = (TextView) itemView.findViewById(R.id.text2);
			// Ellipsizing at the start keeps the end of a long subtitle visible.
			subtitle.setEllipsize(TextUtils.TruncateAt.START);
			count = (TextView) itemView.findViewById(R.id.text3);
		}

	}
	
	/**
	 * Row holder for tree-mode folders, including the parent row.
	 */
	class PlaylistFolderViewHolder extends ViewHolderBase {

		private RippleView ripple;
		
		private ImageView icon;
		private ImageView button;

		private TextView title;
		private TextView subtitle;
		
		public PlaylistFolderViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		protected void bindViews(View itemView) {
			ripple = (RippleView) itemView.findViewById(R.id.ripple);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			button = (ImageView) itemView.findViewById(R.id.button);
			title = (TextView) itemView.findViewById(R.id.text1);
			subtitle = (TextView) itemView.findViewById(R.id.text2);
		}

	}

	/**
	 * View types: 1 is a folders-only folder row, 3 a tree-mode folder row, 2 a song row and -1 a
	 * position past both lists.
	 */
	class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
			FastScroller.BubbleTextProvider {

		private Drawable folderIcon;
		
		private int accentColor;
		private int secondaryColor;
		
		/**
		 * Binds song rows from fragment state; getSongs returns the shared songs list itself.
		 */
		private SongItemBinder songBinder = new SongItemBinder(getActivity()) {
			
			@Override
			protected boolean isSelected(Song song) {
				// A row is marked as selected when it holds the playing song and playback is not
				// stopped.
				return playingSongId == song.id && playbackState != PlaybackState.STATE_STOPPED;
			}
			
			@Override
			protected boolean isPlaying() {
				return PlaybackState.isPlayingOrBuffering(playbackState);
			}

			@Override
			protected void onMenuItemClick(MenuItem item, Song song) {
			}

			@Override
			protected List<Song> getSongs() {
				return songs;
			}

			@Override
			protected void onPrepareMenu(Menu menu) {
			}
			
			@Override
			protected void onSongRemoved(Song song) {
				int i = songs.indexOf(song);
				if (i != -1 && !foldersOnly) {
					songs.remove(i);
					// Song rows come after folder rows, so the adapter position is index plus
					// folders.size(); e.g. with a parent row and two folders, song 0 is row 3.
					adapter.notifyItemRemoved(i + folders.size());
					updateEmptyView();
				}
			}
			
			@Override
			protected boolean canEditTag() {
				return true;
			}
			
			@Override
			protected boolean canDelete() {
				return true;
			}
		};

		public FolderAdapter() {
			// Theme colors and the tinted folder icon are resolved once per adapter.
			accentColor = AppUtils.getThemeAttrData(getActivity(), R.attr.colorAccent);
			secondaryColor = AppUtils.getThemeAttrData(getActivity(), android.R.attr.textColorSecondary);
			
			folderIcon = AppUtils.tintDrawable(getActivity(), R.drawable.ve_folder_mini, secondaryColor);
		}

		@Override
		public int getItemCount() {
			// In folders-only mode the songs list is not counted, even when it still holds songs.
			return foldersOnly ? folders.size() : folders.size() + songs.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Binding dispatches on holder class, and each branch checks its index so a position
			// beyond the lists binds nothing.
			if (holder instanceof SongViewHolder2) {
				if (!foldersOnly && position >= folders.size()) {
					int i = position - folders.size();
					if (i < songs.size()) {
						Song song = songs.get(i);
						songBinder.bindSong((SongViewHolder2) holder, song);
					}
				}
			} else if (holder instanceof FolderViewHolder) {
				if (position < folders.size()) {
					FolderViewHolder viewHolder = (FolderViewHolder) holder;

					Folder folder = folders.get(position);
					// The menu is anchored on the row's more button.
					FolderMenuListener menuListener = new FolderMenuListener(folder, viewHolder.button);

					viewHolder.icon.setImageDrawable(folderIcon);
					viewHolder.title.setText(folder.name);
					viewHolder.subtitle.setText(folder.getSubtitle());
					viewHolder.count.setText(SongStrings.songCountText(getResources(), folder.songCount));

					viewHolder.button.setImageDrawable(new TintedStateDrawable(AppUtils
							.getDrawableSafe(getActivity(), R.drawable.ic_more_24dp),
							secondaryColor, accentColor));
					viewHolder.button.setOnLongClickListener(menuListener);
					viewHolder.button.setOnClickListener(menuListener);
					
					viewHolder.ripple.setOnLongClickListener(menuListener);
					// Tapping the row opens the folder screen, while a long press opens the menu.
					viewHolder.ripple.setOnClickListener(new FolderOpenListener(folder));
				}
			} else if (holder instanceof PlaylistFolderViewHolder) {
				if (position < folders.size()) {
					PlaylistFolderViewHolder viewHolder = (PlaylistFolderViewHolder) holder;

					Folder folder = folders.get(position);
					FolderMenuListener menuListener = new FolderMenuListener(folder, viewHolder.button);

					viewHolder.icon.setImageDrawable(folderIcon);
					viewHolder.title.setText(folder.name);
					// The parent row shows no song count and hides its menu button.
					if (folder == PARENT_FOLDER) {
						viewHolder.subtitle.setText("");
						viewHolder.button.setVisibility(View.INVISIBLE);
					} else {
						viewHolder.subtitle.setText(SongStrings.songCountText(getResources(), folder.songCount));
						viewHolder.button.setVisibility(View.VISIBLE);
					}

					viewHolder.button.setImageDrawable(new TintedStateDrawable(AppUtils
							.getDrawableSafe(getActivity(), R.drawable.ic_more_24dp),
							secondaryColor, accentColor));
					viewHolder.button.setOnLongClickListener(menuListener);
					viewHolder.button.setOnClickListener(menuListener);
					
					viewHolder.ripple.setOnLongClickListener(menuListener);
					// A tap navigates within this fragment instead of opening another screen.
					viewHolder.ripple.setOnClickListener(new ParentFolderClickListener(folder));
				}
			}
		}

		@Override
		public int getItemViewType(int position) {
			// Example: tree mode with 3 folders and 5 songs gives type 3 for positions 0 to 2,
			// type 2 for 3 to 7, and -1 for 8.
			if (foldersOnly) {
				if (position < folders.size()) {
					return 1;
				}
			} else {
				if (position < folders.size()) {
					return 3;
				}
				
				int i = position - folders.size();
				if (i < songs.size()) {
				  return 2;
				}
			}

			return -1;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Folders-only rows and song rows share the song layout, while tree-mode folder rows
			// use the playlist layout.
			if (viewType == 1) {
			  return new FolderViewHolder(inflater.inflate(R.layout.song, parent, false));
	       } else if (viewType == 3) {
	    	  return new PlaylistFolderViewHolder(inflater.inflate(R.layout.playlist, parent, false));
	       } else if (viewType == 2) {
			  return new SongViewHolder2(inflater.inflate(R.layout.song, parent, false));
			} else {
				return null;
			}
			
		}

		@Override
		public String getBubbleText(int position) {
			if (position < folders.size()) {
				Folder folder = folders.get(position);
				if (folder != null && !TextUtils.isEmpty(folder.name)) {
					return Character.toString(folder.name.charAt(0));
				}
			} else if( !foldersOnly ){
				int i = position - folders.size();
				if (i < songs.size()) {
					Song song = songs.get(i);
					if (song != null && !TextUtils.isEmpty(song.title)) {
						return Character.toString(song.title.charAt(0));
					}
				}
			}

			return null;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recycler_folder, container, false);

		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

		layoutManager = AppUtils.createLinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

        emptyView = (TextView) view.findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_folders);
		// An adapter kept from an earlier view is reattached, so the lists survive view
		// recreation.
		if (adapter != null) {
			recyclerView.setAdapter(adapter);
			updateEmptyView();
		}
        
		FastScroller scroller = (FastScroller) view.findViewById(R.id.fast_scroller);
		scroller.setRecyclerView(recyclerView);

		fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		setupFab();

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Only movement toward a toggle is summed, so a reverse scroll neither adds nor
				// subtracts; e.g. while shown, dy of -10 is ignored.
				if ((fabShown && dy > 0) || (!fabShown && dy < 0)) {
					scrollAccum += dy;
				}

				if (fabShown && scrollAccum > 25) {
					hideFab();
				} else if (!fabShown && scrollAccum < -25) {
					showFab();
				}
			}

		});

		// The FAB hides while the fast scroller is dragged and slides back when the drag stops.
		scroller.setOnFastScrollListener(new FastScroller.OnFastScrollListener() {

			@Override
			public void onFastScrollStart() {
				hideFab();
			}

			@Override
			public void onFastScrollStop() {
				showFab();
			}

		});
		
		pathView = (TextView) view.findViewById(R.id.path);
		divider = view.findViewById(R.id.divider);
		return view;
	}

	public void showFabImmediately() {
		// Clears any scroll offset left by hideFab, but the button is only shown in tree mode with
		// songs listed.
		fab.setTranslationY(0);
		fabShown = true;
		scrollAccum = 0;

		if (adapter != null && adapter.getItemCount() > 0 && !foldersOnly && !songs.isEmpty()) {
			fab.show();
		}
	}

	public void hideFabImmediately() {
		fab.hide();
	}

	private File getCurrentDir() {
		if (currentDir == null) {
			// Lazily starts browsing at the external storage root.
			currentDir = Environment.getExternalStorageDirectory();
		}

		return currentDir;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for onCreateViewHolder, which inflates rows with it.
		inflater = LayoutInflater.from(getActivity());
	}

	@Override
	public void onFinished() {
		// A load still pending or running is cancelled before the next one is created.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
	    	loadTask.cancel(true);
	    }
		
		loadTask = new PriorityTask<Void, Void, Pair<List<Folder>, List<Song>>>(adapter == null ? 10 : 11) {

			// Mode found by the background load, applied on the UI thread together with the lists.
			private Boolean newMode = null;

			@Override
			protected Pair<List<Folder>, List<Song>> runInBackground(Void... params) {
				if (getActivity() == null) {
					return null;
				}

				// for folders
				List<Folder> folders = null;

				// for songs
				List<Song> songs = null;
				
				// The mode is read again in the background, so a preference change takes effect on
				// the next load.
				boolean fo = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("folderShow", 0) == 0;
				
				if (fo) {
					folders = MediaLibrary.queryFolders(getActivity());
				} else {
					Pair<List<Folder>, List<Song>> result = MediaLibrary.queryFolderContents(
							getActivity(), getCurrentDir());

					if (result != null) {
						folders = result.first;
						songs = result.second;
					}
				}

				// First load returns both lists; a mode change returns both with the new mode held
				// aside; otherwise an unchanged list comes back as null so onPostExecute leaves
				// it, and in folders-only mode songs are always null.
				if (adapter == null) {
					return new Pair<List<Folder>, List<Song>>(folders, songs);
				} else if (fo != foldersOnly){
					// The new mode is kept here and written to foldersOnly on the UI thread, just
					// before the lists themselves are swapped.
					newMode = fo;
					return new Pair<List<Folder>, List<Song>>(folders, songs);
				} else {
					// Example: same folders but different songs returns (null, songs), so only the
					// songs list is replaced.
					List<Folder> f = MediaComparators.foldersEqual(folders, FolderFragment.this.folders) ? null
							: folders;
					List<Song> s = (fo || MediaComparators.songsEqual(songs, FolderFragment.this.songs)) ? null
							: songs;
					return new Pair<List<Folder>, List<Song>>(f, s);
				}

			}

			@Override
			protected void onPreExecute() {
				if (getActivity() == null) {
					return;
				}
				
				boolean fo = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("folderShow", 0) == 0;
				
				if (fo) {
					divider.setVisibility(View.GONE);
					pathView.setVisibility(View.GONE);
				} else {
					divider.setVisibility(View.VISIBLE);
					pathView.setVisibility(View.VISIBLE);
					File current = getCurrentDir();
					if (current != null) {
						pathView.setText(current.getPath());
					}
				}
			}

			@Override
			protected void onPostExecute(Pair<List<Folder>, List<Song>> result) {
				// The result is dropped when the background step returned null or the activity or
				// fragment is gone.
				if (result == null || getActivity() == null || getActivity().isFinishing() || !isAdded()) {
					return;
				}

				try {
					// The mode is applied before the folders list is rebuilt so the parent-row
					// check below uses the new mode.
					if (newMode != null) {
						foldersOnly = newMode;
					}

					if (result.first != null) {
						    folders.clear();
						    // The parent row is prepended only in tree mode and only when the
						    // current directory has a parent.
						    if (!foldersOnly && getCurrentDir() != null && getCurrentDir().getParent() != null) {
						    	folders.add(PARENT_FOLDER);
						    }
						    
						    folders.addAll(result.first);
			        }

			        if (result.second != null) {
			        	songs.clear();
			        	songs.addAll(result.second);
			        }

					// Creates the first adapter here when onResume did not, which needs the view
					// to exist.
					if (adapter == null) {
						if (recyclerView != null) {
							if (foldersOnly && !EventTracker.isTracked("folder size")) {
						       EventTracker.track("media", "folder size", Integer.toString(folders.size()));
							}
							adapter = new FolderAdapter();
							recyclerView.setAdapter(adapter);
							updateEmptyView();
						}
					} else {
				       adapter.notifyDataSetChanged();
				       updateEmptyView();
					}
					
					// Scrolls to the top only when a list changed, rows exist and the directory
					// differs from the last one scrolled for, e.g. after moving into a subfolder.
					if ((result.first != null || result.second != null) && adapter.getItemCount() > 0 && layoutManager != null && currentDir != null && !currentDir.equals(lastDir)) {
						layoutManager.scrollToPosition(0);
						lastDir = currentDir;
					}

					// The FAB is adjusted only while the fragment is visible to the user.
					if (visible) {
						if (foldersOnly || songs.size() == 0) {
							hideFabImmediately();
						} else if (fab.getVisibility() != View.VISIBLE){
							showFabImmediately();
						}
					}
				} catch (Throwable e) {
					AppLog.logException(e);
				}
			};
		};

		// The serial executor runs these loads one at a time, in order with the folder song
		// loaders that use it.
		loadTask.executeOnExecutor(ThreadPools.serialExecutor);
		
		if (AppLog.debugEnabled) {
			AppLog.logInfo("Async loading fragment: " + this.getClass().getSimpleName());
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible refreshes the lists when an adapter already exists and rebinds the
		// shared FAB to this fragment.
		this.visible = isVisibleToUser;

		if (isVisibleToUser) {
			if (adapter != null) {
				onFinished();
			}
			setupFab();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume with a view loads synchronously on the UI thread so rows show at once;
		// if the activity is not allowed, or on later resumes, the load goes through onFinished.
		if (recyclerView != null) {
			if (adapter == null) {
				if (AppUtils.isActivityAllowed(this)) {
					if (AppLog.debugEnabled) {
						AppLog.logInfo("Sync loading fragment: " + this.getClass().getSimpleName());
					}
        			folders.clear();
                	songs.clear();
                	
                	foldersOnly = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("folderShow", 0) == 0;
					if (foldersOnly) {
						folders.addAll(MediaLibrary.queryFolders(getActivity()));
						if (!EventTracker.isTracked("folder size")) {
						   EventTracker.track("media", "folder size", Integer.toString(folders.size()));
						}
						
						divider.setVisibility(View.GONE);
						pathView.setVisibility(View.GONE);
					} else {
						File current = getCurrentDir();
						Pair<List<Folder>, List<Song>> result = MediaLibrary.queryFolderContents(
								getActivity(), getCurrentDir());
						
						// As in the async path, the parent row is added only when the directory
						// has a parent.
						if (current.getParent() != null) {
					       folders.add(PARENT_FOLDER);
						}
						
						if (result != null) {
							folders.addAll(result.first);
							songs.addAll(result.second);
						}
						
						divider.setVisibility(View.VISIBLE);
						pathView.setVisibility(View.VISIBLE);
						pathView.setText(current.getPath());
						
						// Recording the directory keeps the first async refresh from scrolling
						// back to the top.
						lastDir = current;
					}
                    
			        adapter = new FolderAdapter();
				    recyclerView.setAdapter(adapter);
				    updateEmptyView();

					// The FAB stays hidden in folders-only mode or when nothing is listed.
					if (foldersOnly || adapter.getItemCount() == 0) {
						hideFabImmediately();
					} else if (fab.getVisibility() != View.VISIBLE){
					    showFabImmediately();
					}
				} else {
					onFinished();
				}
			} else if (AppUtils.isActivityAllowed(this)) {
				onFinished();
			}
		}
	}

}
