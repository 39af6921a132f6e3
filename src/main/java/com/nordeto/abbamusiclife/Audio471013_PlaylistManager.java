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

/**
 * Handles load, expand, save and cancel intents one at a time on the IntentService worker thread.
 * Status is written to shared preferences so the static readers can query it from any
 * context. Results go out as local broadcasts.
 */
public class Audio471013_PlaylistManager extends IntentService {
	
	/**
	 * Status and the worker fields are volatile because onStartCommand and onDestroy read them on
	 * the main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance. Load and expand set it, and expand and save read
	 * it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	
	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
		// Only the in-memory value starts as UNKNOWN. The stored status keeps the last value
		// written until setStatus runs.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Factory method to create the intent to start {@link Audio471013_PlaylistManager} to load a
	 * playlist.
	 *
	 * @param context Context - the current context
	 * @param filename String - the filename of the playlist file
	 *
	 * @return Intent - with a max age of 0, so a cached file is used whatever its age
	 *   
	 * @see IntentService
	 */
	static Intent getLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio471013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable. The loader also returns null
	 * when it reports cancelled or failed. A failure sets ERROR_LOADING, and a cancel leaves the
	 * status to the caller.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		this.loader = new Playlist.Loader();

		if (this.loader != null) {

			try {
				// Time is taken before open, so time spent opening does not count toward the file
				// age.
				long currentMillis = System.currentTimeMillis();

				this.loader.read(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

					// With the default max age of 86,400,000 ms, a file stamped 25 hours ago has
					// an age of 90,000,000 and is stale. A negative age, from a timestamp in the
					// future, is also stale.
					long fileAge = currentMillis - this.loader.timestamp;

					// only a positive max age is checked; a file older than it is stale
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {

						playlist = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation. It can therefore receive a playlist that is then reported
						// as cancelled.
						AudioService.onPlaylistLoaded(playlist);

					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {

				// This catch must stay ahead of IOException because FileNotFoundException is a
				// subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();

				this.setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}

		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio471013_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio471013_PlaylistManager.currentPlaylist;
	}

	/**
	 * indicates whether any {@link Audio471013_PlaylistManager} IntentService is currently saving or expanding a
	 * playlist within the current context
	 *
	 * @param context ContextWrapper
	 *
	 * @return boolean true if any IntentService is currently saving or expanding a playlist, false otherwise
	 * 
	 * @see ContextWrapper
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Reflects the last status stored by any instance, not whether a service is running now.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * indicates whether any {@link Audio471013_PlaylistManager} IntentService is currently expanding a playlist within
	 * the current context
	 *
	 * @param context ContextWrapper
	 *
	 * @return boolean
	 *          true if any IntentService is currently expanding a playlist, false otherwise
	 * 
	 * @see ContextWrapper
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * indicates whether any {@link Audio471013_PlaylistManager} IntentService is currently loading or
	 * expanding a playlist within the current context
	 *
	 * @param context ContextWrapper
	 *
	 * @return boolean
	 *          true if any IntentService is currently either loading or expanding a playlist, false otherwise
	 * 
	 * @see ContextWrapper
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save runs to completion here.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.Loader.LoadState.CANCELLED;
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				// LOADING is stored before the filename is checked, so readers see the load as
				// started right away.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// getLoadIntent always puts 0, so this default applies only to intents that lack
				// the extra.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_CACHE_MAX_AGE); // 24 hours

				// A null filename adds no filename extra to the error broadcast. An empty one adds
				// "".
				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					// load
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

					// the above call is blocking, so we need to evaluate cancellation flags afterward
					if (cancelled || (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {

						// Cancellation wins even when a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {

						// broadcastSuccess

						if (playlist != null) {

							Intent successBroadcast = new Intent();
							successBroadcast.setAction(PLAYLIST_LOADED);
							successBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// keep the loaded playlist in the static field
							Audio471013_PlaylistManager.currentPlaylist = playlist;

							successBroadcast.putExtra(EXTRA_FILENAME, filename);
							successBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// Any registered receivers of the local manager will do their thing with the PLAYLIST_LOADED event
							this.localBroadcastManager.sendBroadcast(successBroadcast);

						}

					} else {
						// broadcast that no playlist was loaded

						Intent errorBroadcast = new Intent();
						// The status name here is STALE, NOT_FOUND or ERROR_LOADING.
						errorBroadcast.setAction(PLAYLIST_NOT_LOADED);
						errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
						errorBroadcast.putExtra(EXTRA_FILENAME, filename);

						// Any registered receivers of the local manager will do their thing with the PLAYLIST_NOT_LOADED event
						this.localBroadcastManager.sendBroadcast(errorBroadcast);

					}

				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)){

				// Expanding works on the static current playlist, so a load or setCurrentPlaylist
				// must come first.
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null,
						 currentPlaylist = Audio471013_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;

					// All four resource ids must be supplied. The default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then reports ERROR_SAVING
					// for it.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Only the flag set by a cancel intent is checked here. The expander is
					// checked after expanding.
					if (this.cancelled) {

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;

					} else if (currentPlaylist != null) {

						Resources resources = this.getResources();
						if (resources != null) {

							this.expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
							if (this.expander != null) {

								String[] files = resources.getStringArray(filesResId),
										 titles = resources.getStringArray(titlesResId),
										 descriptions = resources.getStringArray(descriptionsResId),
										 trackTypes = resources.getStringArray(trackTypesResId);

								// copy existing values
								this.expander.description = currentPlaylist.description;
								this.expander.imageUrl = currentPlaylist.imageUrl;
								this.expander.category = currentPlaylist.category;
								this.expander.updated = currentPlaylist.updated;

								// expand
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();

							}

						}

					}

					// check to see if the expanding process was cancelled
					if (this.expander != null && this.expander.isCancelled()) {

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);

					} else if (playlist != null) {

						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {

							Intent successBroadcast = new Intent();
							successBroadcast.setAction(PLAYLIST_EXPANDED);
							successBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// keep the expanded playlist in the static field
							Audio471013_PlaylistManager.currentPlaylist = playlist;

							successBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// Any registered receivers of the local manager will do their thing with the PLAYLIST_EXPANDED event
							this.localBroadcastManager.sendBroadcast(successBroadcast);

						}

						if (saveAfterExpanding) {
							// Saving overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING, so the stored status ends as a saving state.
							this.savePlaylist(playlist, filename);
						}

					} else {

						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);

					}

				} else {

					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);

				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)){

				this.setStatus(PlaylistStatus.SAVING);
				// Uses the static current playlist. A null playlist or a null or empty filename
				// yields ERROR_SAVING.
				this.savePlaylist(Audio471013_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				// broadcastPlaylistSaved from within savePlaylist

			} else if (ACTION_CANCEL.equals(action)){

				// nothing to do here. handled onStartCommand

			}

		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);

		} else {
			this.setStatus(PlaylistStatus.SAVING);
			
			// The field now holds the writer, so onDestroy and a cancel intent see this loader
			// instead of the reading one.
			this.loader = new Playlist.Loader(playlist);
			if (this.loader == null) {
				return;
			}

			try {
				
				this.loader.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				// broadcastPlaylistSaved

				Intent playlistSavedBroadcast = new Intent();
				playlistSavedBroadcast.setAction(PLAYLIST_SAVED);
				playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

				playlistSavedBroadcast.putExtra(EXTRA_FILENAME, filename);

				// Any registered receivers of the local manager will do their thing with the PLAYLIST_SAVED event
				this.localBroadcastManager.sendBroadcast(playlistSavedBroadcast);

			} catch (IOException e) {
				e.printStackTrace();

				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);

			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while onHandleIntent is
		// still blocked in a load or expand.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never cleared. Later load and expand intents handled by this instance
			// report cancellation.
			this.cancelled = true;
			
			if (this.loader != null) {
				this.loader.state = Playlist.Loader.LoadState.CANCELLED;
			}

			if (this.expander != null) {
				this.expander.cancel();
			}

			// stopSelf() without an id stops the service and triggers onDestroy, even with intents
			// still queued.
			this.stopSelf();

		}
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field is set first and then persisted. commit() writes synchronously, so readStatus sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				editor.putString(STATUS_EXTRA, status.name());
				editor.commit();

			}
		}

	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_EXTRA)) {

			status = PlaylistStatus.valueOf(preferences.getString(STATUS_EXTRA, PlaylistStatus.UNKNOWN.name()));

		}

		return status;

	}

	/**
	 * The name of the preference file that setStatus and readStatus use.
	 */
	public static String prefsName() {
		return PREFS_NAME;
	}

	/**
	 * The broadcast carries the status as it stands when called, so every caller sets the status
	 * first.
	 */
	private void broadcastError(String filename, String playlistId) {

		// Send broadcast with appropriate state extra

		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Any registered receivers of the local manager will do their thing with the ERROR event
		this.localBroadcastManager.sendBroadcast(errorBroadcast);

	}

	public static final String ACTION_LOAD_PLAYLIST = "com.nordeto.abbamusiclife.Audio471013.PlaylistManager.action.LOAD",
							   ACTION_EXPAND_PLAYLIST = "com.nordeto.abbamusiclife.Audio471013.PlaylistManager.action.EXPAND",
							   ACTION_SAVE_PLAYLIST = "com.nordeto.abbamusiclife.Audio471013.PlaylistManager.action.SAVE",
							   ACTION_CANCEL = "com.nordeto.abbamusiclife.Audio471013.PlaylistManager.action.CANCEL",
							   PLAYLIST_LOADED = "com.nordeto.abbamusiclife.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED",
							   PLAYLIST_EXPANDED = "com.nordeto.abbamusiclife.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
							   PLAYLIST_NOT_LOADED = "com.nordeto.abbamusiclife.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
							   PLAYLIST_SAVED = "com.nordeto.abbamusiclife.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED",
							   ERROR = "com.nordeto.abbamusiclife.Audio471013.PlaylistManager.broadcast.ERROR",

							   EXTRA_FILENAME = "com.nordeto.abbamusiclife.PlaylistManager.extra.FILENAME",
							   EXTRA_MAX_AGE_MILLISECS = "com.nordeto.abbamusiclife.PlaylistManager.extra.MAX_AGE_MILLISECS",
							   EXTRA_PLAYLIST_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.PLAYLIST_ID",
							   
							   EXTRA_STATUS = "com.nordeto.abbamusiclife.PlaylistManager.extra.STATUS";
	
	static final String EXTRA_FILES_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.FILES_RES_ID",
								 EXTRA_TITLES_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.TITLES_RES_ID",
								 EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								 EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								 EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.abbamusiclife.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	
								 PREFS_NAME = "com.nordeto.abbamusiclife.Audio471013.PlaylistManager",
								 STATUS_EXTRA = "STATUS";
	
	/**
	 * 24 * 3,600,000 = 86,400,000 ms. This fits in int arithmetic before widening to long.
	 */
	static final long DEFAULT_CACHE_MAX_AGE = 24 * (60 * 60 * 1000);

}
