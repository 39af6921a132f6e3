/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading from a file,
 * saving, and expanding the current playlist from string-array resources. Results go to in-process
 * listeners through LocalBroadcastManager. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so static helpers such as isLoading can report progress to other
 * components without a service instance. A loaded or expanded playlist becomes the static current
 * playlist, which the SAVE and EXPAND actions then read. CANCEL intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander; onHandleIntent
 * checks those flags after the work returns.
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

public class Audio472452_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared by every instance. It is set when a load or expand succeeds, or through
	 * setCurrentPlaylist, and it is read by the SAVE and EXPAND actions.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * These three fields are written on the worker thread and touched from onStartCommand and
	 * onDestroy on the main thread. Once cancelled is set, later LOAD and EXPAND intents on this
	 * instance also end as cancelled.
	 */
	private volatile Playlist.Loader loader;
	private volatile boolean cancelled;
	private volatile Playlist.Expander expander;

	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN; the stored value is unchanged until the first
		// setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix with its trailing dot removed. A missing
		// key yields UNKNOWN, while a stored string that is not an enum constant name makes
		// valueOf throw.
		SharedPreferences prefs = cw.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}		
	}
	
	public static String getActionPrefix() {
		return "com.nordeto.abbamusiclife.Audio472452.PlaylistManager.";
	}
	
	private String getBroadcastPrefix() {
		return getActionPrefix() + "broadcast.";
	}
	
	/**
	 * Extra keys use their own prefix without the class tag, so keys written by createLoadIntent
	 * match the ones read in onHandleIntent.
	 */
	private String getExtraPrefix() {
		return getStaticExtraPrefix();
	}

	static Intent createLoadIntent(Context context, String sFileName) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio472452_PlaylistManager.class);
		i.putExtra(getStaticExtraPrefix() + "FILENAME", sFileName);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent uses one day (86,400,000 ms).
		i.putExtra(getStaticExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	static String getStaticExtraPrefix() {
		return "com.nordeto.abbamusiclife.PlaylistManager.extra.";
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the currently running loader, if any, unless a save is in progress
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.Loader.LoadState.CANCELLED;
		}
		// The expander is cancelled whatever the status is, unlike the loader above, which is left
		// alone during a save.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String sFileName = intent.getStringExtra(
						getExtraPrefix() + "FILENAME");
				long ms = intent.getLongExtra(
						getExtraPrefix() + "MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24 );
				// With a missing or empty filename no load is tried, and the ERROR broadcast
				// carries no FILENAME extra.
				if (sFileName == null || "".equals(sFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sFileName, null);
				} else {
					Playlist playlist = loadPlaylist(sFileName, ms);
					// Cancellation is only checked after loadPlaylist returns, and
					// CANCELLED_LOADING replaces any status that loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sFileName, null);
						return;
					} else {
						if (playlist != null) {
							broadcastLoadSuccess(sFileName, playlist);							
						}
						else {
							// The NOT_LOADED broadcast carries the status that loadPlaylist left,
							// such as STALE, NOT_FOUND or ERROR_LOADING.
							broadcastLoadFailure(sFileName);
						}
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String sFileName = intent.getStringExtra(
						getExtraPrefix() + "FILENAME");
				// Saves the static current playlist; a null playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, sFileName);
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String id = currentPlaylist.id;
				// Resource ids default to 0, which is not a valid resource, so callers must supply
				// all four array ids for getStringArray to succeed.
				int filesResId = intent.getIntExtra(
						getExtraPrefix() + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						getExtraPrefix() + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
				String sFileName = intent.getStringExtra(
						getExtraPrefix() + "FILENAME");
				boolean save = false;
				// A save is requested only when the flag is set and the filename is not empty. A
				// null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				if (!"".equals(sFileName) && intent.getBooleanExtra(
						getExtraPrefix() + "SAVE_AFTER_EXPANDING", false)) {
					save = true;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					// First resolve the necessary resource data
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The id and name go to the constructor, and these four fields are
							// copied so the expanded playlist keeps them from the current one.
							expander.metadata = currentPlaylist.metadata;
							expander.properties = currentPlaylist.properties;
							expander.attributes = currentPlaylist.attributes;
							expander.extras = currentPlaylist.extras;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may be cancelled from onStartCommand or onDestroy while expand
				// runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; broadcastExpandSuccess then makes the result the
					// current playlist and sends only its id.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastExpandSuccess(null, expandedPlaylist);
					// The save runs after the expand broadcast, so the status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, sFileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs queued intents in order, so CANCEL is acted on here on the main
			// thread rather than waiting behind the running job.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {	
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.Loader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Loads a playlist with the given filename
     * 
     * @return the loaded playlist, or null if it could not be loaded
     */
	private Playlist loadPlaylist(String sFilename, long lMaxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.Loader();
		if (loader != null) {
	    	try {
	    		long lStartTime = System.currentTimeMillis();
	    		loader.read(this, sFilename);
				// A cancelled read returns null without a status change, because the caller sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Do not broadcast status as it is handled by the caller (either success or failure)
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				else {
					// Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms
					// before the start, lAge is 90,000,000, so the status is STALE and null is
					// returned. A timestamp later than the start gives a negative age, which is
					// also stale.
					long lAge = lStartTime - loader.timestamp;
					if (lMaxAgeMilliseconds > 0 && (lAge < 0 || lAge > lMaxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The current playlist is not set here; broadcastLoadSuccess sets it after
					// this returns.
					AudioService.onPlaylistLoaded(playlist);
				}
	    	}
	    	catch (FileNotFoundException e) {
	    		// This catch must come before the IOException one, because FileNotFoundException
	    		// is a subclass of IOException.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException ioe) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		ioe.printStackTrace();
	    	}
		}
        return playlist;
    }	
    
    private void savePlaylist(Playlist playlist, String sFileName) {
    	boolean bSucceeded = false;
    	if (playlist != null && sFileName != null && !"".equals(sFileName)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Stored in the loader field so that onDestroy can see it, and onDestroy skips
    		// cancelling it while the status is SAVING.
    		loader = new Playlist.Loader(playlist);
			if (loader != null) {
		    	try {
		    		loader.write(this, sFileName);
		    		bSucceeded = true;
			    	setStatus(PlaylistStatus.SAVED);
			    	broadcastSaveSuccess(sFileName);
		    	}
		    	catch (IOException ioe) {
		    		ioe.printStackTrace();
		    	}
			}
    	}
    	// Reached for a null playlist, a null or empty filename, or a failed write.
    	if (!bSucceeded) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(sFileName, null);    		
    	}    	
    }
    
	private void broadcastLoadSuccess(String sFilename, Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(getBroadcastPrefix() + "PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get the new playlist.
			setCurrentPlaylist(playlist);
			i.putExtra(getExtraPrefix() + "FILENAME", sFilename);
			i.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	private void broadcastLoadFailure(String sFilename) {
		Intent i = new Intent();
		i.setAction(getBroadcastPrefix() + "PLAYLIST_NOT_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why the load failed.
		i.putExtra(getExtraPrefix() + "STATUS", status.name());
		i.putExtra(getExtraPrefix() + "FILENAME", sFilename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastSaveSuccess(String sFilename) {
		Intent i = new Intent();
		i.setAction(getBroadcastPrefix() + "PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(getExtraPrefix() + "FILENAME", sFilename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastExpandSuccess(String sFilename, Playlist playlist) {
		if (playlist != null) {

			Intent i = new Intent();
			i.setAction(getBroadcastPrefix() + "PLAYLIST_EXPANDED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			i.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	/**
	 * Every action shares this one ERROR broadcast; the STATUS extra tells which step failed, and
	 * the filename and id are added only when they are not null.
	 */
	private void broadcastError(String sFilename, String id) {
		Intent i = new Intent();
		i.setAction(getBroadcastPrefix() + "ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(getExtraPrefix() + "STATUS", status.name());
		if (sFilename != null) {
			i.putExtra(getExtraPrefix() + "FILENAME", sFilename);
		}
		if (id != null) {
			i.putExtra(getExtraPrefix() + "PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(i);
	}
	
}
