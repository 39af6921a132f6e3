/*
 * Loads, expands and saves playlists on an IntentService worker thread, driven by action intents
 * and reporting each outcome through local broadcasts. Every step records a status both in the
 * volatile status field and in a private SharedPreferences entry, so the static helpers
 * readStatus, isLoading, isSaving and isExpanding can check progress without a reference to the
 * service. The static currentPlaylist is shared by all instances: a successful load or expansion
 * replaces it, and expand and save both read it, so either needs a prior load or a
 * setCurrentPlaylist call. Cancel intents are caught in onStartCommand, which sets flags that the
 * worker checks once its current step returns.
 */
package com.nordeto.abbamusiclife;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {

	/** File name of the playlist to load and/or expand */
	public static final String EXTRA_FILENAME
			= "com.nordeto.abbamusiclife.PlaylistManager.extra.FILENAME";
	/** Resource ID of array of asset file names */
	public static final String EXTRA_FILES_RES_ID
			= "com.nordeto.abbamusiclife.PlaylistManager.extra.FILES_RES_ID";
	/** Resource ID of array of straight text titles
			of those assets */
	public static final String EXTRA_TITLES_RES_ID
			= "com.nordeto.abbamusiclife.PlaylistManager.extra.TITLES_RES_ID";
	/** Resource ID of array of user-friendly descriptions
			of those assets */
	public static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.nordeto.abbamusiclife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Resource ID of array of track type identifiers
			of those assets */
	public static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.nordeto.abbamusiclife.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Length of time in milliseconds for which to consider
			a saved playlist file to be fresh */
	public static final String EXTRA_MAX_AGE_MILLISECS
			= "com.nordeto.abbamusiclife.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Indication to save the playlist after expanding it */
	public static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.nordeto.abbamusiclife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Current service status */
	public static final String EXTRA_STATUS
			= "com.nordeto.abbamusiclife.PlaylistManager.extra.STATUS";
	/** SharedPreferences file name in which a copy
			of the last playlist status is kept */
	public static final String PREFERENCES
			= "com.nordeto.abbamusiclife.Audio472457.PlaylistManager";

    /**
     * Static, so it outlives each service instance; written by a successful load, a successful
     * expansion and setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it and mark it cancelled, while
     * onHandleIntent replaces it for each read or write.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Only ever set to true, so once a cancel arrives, any later load or expand handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast report
     * this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}
    
    /** Action starting a load of a current-version playlist */
	public static final String ACTION_LOAD
			= getActionPrefix() + "action.LOAD";

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, unlike the one-day
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(
			Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio472457_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the read neither failed nor was cancelled and the file is fresh
	 * enough; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING. For
	 * example, with maxAgeMillisecs 86400000 and a file written 90000000 ms before the load
	 * started, age exceeds the limit and the result is STALE. A timestamp later than the clock
	 * gives a negative age, which is also STALE unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(
			String fileName, long maxAgeMillisecs)
	{
		Playlist result = null, playlist;
		long freshTimestamp, age;
		PlaylistStatus errorStatus;

		this.loader = new Playlist.Loader();
		if (this.loader != null) {
			try {
				// Taken before the read, so age is measured from the start of the load.
				freshTimestamp = System.currentTimeMillis();
				this.loader.read(this, fileName);
				if (! this.loader.isCancelled() && ! this.loader.hasFailed()) {
					age = freshTimestamp
							- this.loader.timestamp;
					if (maxAgeMillisecs <= 0L
							|| (age >= 0L && age <= maxAgeMillisecs))
					{
						playlist = this.loader
								.createPlaylist(this);
						this.setStatus(
								PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
						result = playlist;
					}
					else {
						this.setStatus(
								PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed()) {
					// Covers a loader that reports failure without throwing.
					this.setStatus(
							PlaylistStatus.ERROR_LOADING);
				}
				// Returns null on cancel without changing the status, so the caller decides it.
				return result;
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own status, so the caller's not-loaded broadcast can
				// tell it apart from other I/O errors.
				errorStatus
						= PlaylistStatus.NOT_FOUND;
			} catch (IOException ie) {
				ie.printStackTrace();
				errorStatus
						= PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception, since the try block returns on every other path.
			this.setStatus(errorStatus);
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(
			ContextWrapper context)
	{
		PlaylistStatus result
				= PlaylistStatus.UNKNOWN;
		SharedPreferences preferences
				= context.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null
				&& preferences.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(
					preferences.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/** Common prefix for this app's custom service actions */
	public static String getActionPrefix() {
		return "com.nordeto.abbamusiclife.Audio472457.PlaylistManager.";
	}

	/**
	 * Lets other components provide the playlist that a later expand or save works on.
	 */
	static void setCurrentPlaylist(
			Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/** Action starting expansion according to
			the current app's existing playlist */
	public static final String ACTION_EXPAND
			= getActionPrefix() + "action.EXPAND";

	/**
	 * A null playlist or a null or empty file name goes straight to ERROR_SAVING with an error
	 * broadcast. On success the status becomes SAVED and BROADCAST_PLAYLIST_SAVED carries the file
	 * name.
	 */
	private void savePlaylist(
			Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null
				&& !"".equals(fileName))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces any reading loader with one wrapping the playlist; while the status is
			// SAVING, onDestroy leaves this loader uncancelled.
			this.loader
					= new Playlist.Loader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.write(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				this.broadcastManager
						.sendBroadcast(broadcast);
			} catch (IOException ie) {
				ie.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(fileName, null);
			}
		}
		else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus value)
	{
		this.status = value;
		SharedPreferences preferences
				= this.getSharedPreferences(
					PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor
					= preferences.edit();
			if (editor != null) {
				editor.putString("STATUS",
						value.name());
				editor.commit();
			}
		}
	}

	/** Action starting a save of the current playlist */
	public static final String ACTION_SAVE
			= getActionPrefix() + "action.SAVE";

	/** Broadcast event indicating a playlist
			was loaded. Extras will include FILENAME
			and PLAYLIST_ID. */
    public static final String BROADCAST_PLAYLIST_LOADED
			= getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	/** ID of a Playlist */
	public static final String EXTRA_PLAYLIST_ID
			= "com.nordeto.abbamusiclife.PlaylistManager.extra.PLAYLIST_ID";

	/** Broadcast event indicating that no playlist
		 could be loaded. Extras will include STATUS
		 and FILENAME. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
			= getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast event indicating that an existing playlist
			has been expanded */
	public static final String BROADCAST_PLAYLIST_EXPANDED
			= getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast event indicating that an existing playlist
			has been saved */
	public static final String BROADCAST_PLAYLIST_SAVED
			= getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	/** Broadcast event indicating a service error
			or cancellation */
	public static final String BROADCAST_ERROR
			= getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * Reports the current status field, so every caller sets the status first.
	 */
	private void broadcastError(
			String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * True only while an expansion is running, as last persisted by setStatus.
	 */
	static boolean isExpanding(
			ContextWrapper context)
	{
		return readStatus(context)
				== PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, which matches an expansion that may end in a save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result path sends through it.
		this.broadcastManager
				= android.support.v4.content
				.LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// A pending or running read is marked cancelled unless a save is in progress, and any
		// active expander is cancelled too.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null
					&& (this.loader.isRunning()
					|| this.loader.isPending()))
			{
				this.loader.state =
						Playlist.Loader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null
				&& (this.expander.isPending()
				|| this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Load path: LOADING is persisted first, then the file is read, and exactly one of
			// loaded, not-loaded or error is broadcast.
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String fileName
						= intent.getStringExtra(
								EXTRA_FILENAME);
				// default maximum age is one day
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = this.loadPlaylist(
							fileName, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, which leaves the
					// status unchanged on cancel, so CANCELLED_LOADING is set here.
					if (this.cancelled
							|| (this.loader != null
								&& this.loader.isCancelled())
							|| (this.expander != null
								&& this.expander.isCancelled()))
					{	// Check of the cancellation
						// triggers broadcast:
						this.setStatus(
							PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast
										= new Intent();
								broadcast.setAction(
									BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(
										Intent.CATEGORY_DEFAULT);
								// Stored before sendBroadcast, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME,
										fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							// No playlist and no cancellation means the status field holds the
							// reason set by loadPlaylist.
							Intent broadcast = new Intent();
							broadcast.setAction(
									BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(
									Intent.CATEGORY_DEFAULT);
							// This can be STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS,
									this.status.name());
							broadcast.putExtra(EXTRA_FILENAME,
									fileName);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					// A missing or empty file name is reported as a loading error without touching
					// the disk.
					this.setStatus(
							PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever playlist is current; with none, ERROR_EXPANDING is
				// broadcast with neither file name nor ID.
				Playlist original = currentPlaylist;
				if (original != null) {
					String playlistID = original.id;
					// Each resource ID defaults to 0 when its extra is absent.
					int files_resID
							= intent.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
					int titles_resID
							= intent.getIntExtra(
								EXTRA_TITLES_RES_ID, 0);
					int descriptions_resID
							= intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes_resID
							= intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID, 0);
					// may be null:
					String fileName
							= intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name disables saving, but a null one passes this test, and
					// savePlaylist then reports ERROR_SAVING after the expansion succeeds.
					boolean saveAfterExpanding
							= ! "".equals(fileName)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] files, titles, descriptions, trackTypes;
					Resources resources;
					Playlist expansion;
					// A cancel that arrived before expansion starts ends the intent here with
					// CANCELLED_EXPANDING.
					if (this.cancelled)
					{
						expansion = null;
						this.setStatus(
						PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(
								null, original.id);
						return;
					}
					else {
						if (original != null
								&& (resources
									= this.getResources())
								!= null)
						{
							this.expander = new Playlist.Expander(
									original.id, original.name);
							if (this.expander != null) {
								files = resources.getStringArray(
										files_resID);
								titles = resources.getStringArray(
										titles_resID);
								descriptions = resources
										.getStringArray(
										descriptions_resID);
								trackTypes = resources.getStringArray(
										trackTypes_resID);
								// Copies playback state from the original so the expanded playlist
								// keeps its position, mode, options and flags.
								this.expander.position
										= original.position;
								this.expander.mode
										= original.mode;
								this.expander.options
										= original.options;
								this.expander.flags
										= original.flags;
								expansion = this.expander
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
							else {
								expansion = null;
							}
						}
						else {
							expansion = null;
						}
					}
					// Expander cancellation takes precedence, so a result built before the cancel
					// is discarded.
					if (this.expander != null
							&& this.expander.isCancelled()
						)
					{
						this.setStatus(
		    					PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(
								null, playlistID);
					}
					else if (expansion != null) {
						this.setStatus(
								PlaylistStatus.EXPANDED);
						// AudioService gets the expansion before it replaces currentPlaylist and
						// is broadcast.
						AudioService.onPlaylistExpanded(expansion);
						if (expansion != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(
									Intent.CATEGORY_DEFAULT);
							currentPlaylist = expansion;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expansion.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						// A save here sends its own SAVED or error broadcast after EXPANDED, and
						// moves the status on from EXPANDED.
						if (saveAfterExpanding) {
							this.savePlaylist(
									expansion, fileName);
						}
					}
					else {
						this.setStatus(
								PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(
								null, playlistID);
					}
				}
				else {
					this.setStatus(
							PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; it saves the static current playlist, so
				// with nothing loaded or set the result is ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String fileNameToSave
						= intent.getStringExtra(
							EXTRA_FILENAME);
				this.savePlaylist(
						currentPlaylist, fileNameToSave);
			}
			else if (Audio472457_PlaylistManager.ACTION_CANCEL.equals(
					action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/** Cancellation request action taken by service */
	public static final String ACTION_CANCEL
			= getActionPrefix() + "action.CANCEL";

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The cancel intent is still passed to super and queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(
			Intent intent, int flags, int startId)
	{
		if (intent != null
			&& ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state =
						Playlist.Loader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(
				intent, flags, startId);
	}
	
}
