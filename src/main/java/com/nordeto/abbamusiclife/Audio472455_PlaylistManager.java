/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so static helpers such as getStatus
 * and isLoadingOrExpanding can read progress from any ContextWrapper. Load reads a file through
 * Playlist.Loader, expand builds a new playlist from string-array resources on top of the static
 * loadedPlaylist, and save writes that static playlist back through a Loader. Cancel intents are
 * acted on in onStartCommand on the main thread, where they flag the running loader or expander
 * before the queue reaches them.
 */
package com.nordeto.abbamusiclife;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts are built from getActionPrefix, so receivers must match the full
	 * prefixed string.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD"; 
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE"; 
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	
	/**
	 * Extra keys are spelled out in full and use a different namespace from the prefixed actions.
	 */
	private static final String EXTRA_FILENAME = "com.nordeto.abbamusiclife.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.nordeto.abbamusiclife.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.abbamusiclife.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Resource ids of the four string arrays that ACTION_EXPAND reads; a missing extra yields 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.abbamusiclife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives each service instance; load and expand replace it, save
	 * writes it, and setLoadedPlaylist lets callers set it directly.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, which tests only positive
	 * ages; intents without this extra get one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, empty or cancelled. An empty
	 * read sets ERROR_LOADING, and a cancelled read leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				long startMillis = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With a positive maximum age, playlists saved too long ago (or in the future) are stale
					long ageMillisecs = startMillis - loader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, and gives UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		String PREFERENCES_KEY = "com.nordeto.abbamusiclife.Audio472455.PlaylistManager";
		String PREF_STATUS_KEY = "STATUS";
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = contextWrapper.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if (p != null && p.contains(PREF_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(p.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.nordeto.abbamusiclife.Audio472455.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio472455_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus current = getStatus(contextWrapper);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as well because an expand intent may save its result straight
	 * afterwards.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus current = getStatus(contextWrapper);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Wraps the playlist in a fresh Loader stored in the shared field, so onDestroy sees the
	 * loader doing the write; a null playlist or a null or empty filename gives ERROR_SAVING and
	 * an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING must be set before the write so that onDestroy leaves this loader running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.Loader(playlist);
		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	/**
	 * commit writes synchronously, so a getStatus call on another thread sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		String PREFERENCES_KEY = "com.nordeto.abbamusiclife.Audio472455.PlaylistManager";
		String PREF_STATUS_KEY = "STATUS";
		//Keep a record of the current status in shared preferences.
		SharedPreferences p = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor= p.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell a cancel from a failure; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Loader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so every broadcast sent from onHandleIntent has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//Don't stop the loader while the playlist is being saved.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {		
			loader.state = Playlist.Loader.LoadState.CANCELLED;
		}
		if (expander != null &&	(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
					// LOADING is stored before the filename is checked, so observers see it even
					// for a request that fails at once.
					setStatus(PlaylistStatus.LOADING);
					final String filename  = intent.getStringExtra(EXTRA_FILENAME);
					// Without the extra, playlists older than one day (86400000 ms) count as
					// stale.
					final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					} else {
						Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
						// Cancellation is checked after loadPlaylist returns and wins over any
						// result; a cancelled expander from an earlier expand intent also counts.
						if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers calling
								// getLoadedPlaylist see the new playlist.
								Audio472455_PlaylistManager.loadedPlaylist = p;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is whatever loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}					
					}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding builds on the playlist from a previous load or expand; without one the
				// request fails with ERROR_EXPANDING.
				Playlist originalPlaylist = loadedPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = originalPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename  = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the flag is true and the filename is not empty; a null
				// filename passes this test and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander keeps the original id, name, description, version, author
						// and artwork, and takes its track data from four parallel resource
						// arrays.
						expander = new Playlist.Expander(originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.description = originalPlaylist.description;
							expander.version = originalPlaylist.version;
							expander.author = originalPlaylist.author;
							expander.artwork = originalPlaylist.artwork;					
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked first so a cancel that lands during expand wins over a playlist that was
				// still built.
				if (	expander != null &&	expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the static playlist means a later ACTION_SAVE writes the expanded
					// version.
					Audio472455_PlaylistManager.loadedPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					if (saveAfterExpanding) {
						// Runs only after the expanded broadcast, so receivers get the expansion
						// result before the saved or error result.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist once its inputs pass the checks.
				setStatus(PlaylistStatus.SAVING);
				final String filename  = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Handled in onStartCommand.
			}
		}
	}

}
