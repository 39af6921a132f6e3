/*
 * Runs playlist work on an IntentService worker thread: onHandleIntent handles LOAD, EXPAND and
 * SAVE intents one at a time, while onStartCommand, on the main thread, catches CANCEL intents
 * before they are queued and flags the running Loader or Expander. Loading goes through
 * loadPlaylist with an age check. Expanding rebuilds the current playlist from four string-array
 * resources and can chain into savePlaylist. Each handled action records its PlaylistStatus
 * through setStatus, which keeps it in a field and commits it to shared preferences, so other
 * components can poll it with readStatus, isLoading, isExpanding and isSaving. Results go back as
 * local broadcasts, and the loaded or expanded playlist is kept in a static field shared with
 * getCurrentPlaylist and setCurrentPlaylist.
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

/**
 * Background service that loads, expands and saves playlists.
 * Handles the actions LOAD, EXPAND, SAVE and CANCEL and answers with local broadcasts:
 *  PLAYLIST_LOADED or PLAYLIST_NOT_LOADED after loading a playlist file,
 *  PLAYLIST_EXPANDED after expanding the current playlist,
 *  PLAYLIST_SAVED after saving a playlist file,
 *  ERROR when an action fails or is cancelled.
 * The current status is kept in shared preferences.
 */

public class Audio472461_PlaylistManager extends IntentService {
    // # ACTIONS
    public static final String ACTION_PLAYLIST_LOAD = "com.nordeto.abbamusiclife.Audio472461.PlaylistManager.action.LOAD";
    public static final String ACTION_PLAYLIST_EXPAND = "com.nordeto.abbamusiclife.Audio472461.PlaylistManager.action.EXPAND";
    public static final String ACTION_PLAYLIST_SAVE = "com.nordeto.abbamusiclife.Audio472461.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_CANCEL = "com.nordeto.abbamusiclife.Audio472461.PlaylistManager.action.CANCEL";

    // # BROADCASTS
    public static final String BROADCAST_PLAYLIST_LOADED = "com.nordeto.abbamusiclife.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED"; // loaded and playlist ready to play
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.abbamusiclife.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; // expanded and ready to play
    public static final String BROADCAST_PLAYLIST_SAVED = "com.nordeto.abbamusiclife.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.abbamusiclife.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; // stale, not found or error
    public static final String BROADCAST_PLAYLIST_ERROR = "com.nordeto.abbamusiclife.Audio472461.PlaylistManager.broadcast.ERROR"; // cancelled or error

    // # EXTRAS
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.abbamusiclife.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only by EXPAND; a true value chains a save to EXTRA_FILENAME after a successful
     * expansion.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.abbamusiclife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Used by LOAD as the file to read and by SAVE and EXPAND as the file to write, and echoed
     * back in the load, save and error broadcasts when present.
     */
    public static final String EXTRA_FILENAME = "com.nordeto.abbamusiclife.PlaylistManager.extra.FILENAME";
    /**
     * Carries the Playlist id in LOADED and EXPANDED broadcasts and in expand errors.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of string arrays handed to Playlist.Expander.expand; an absent extra reads as
     * 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Holds a PlaylistStatus name, as sent in error and NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS = "com.nordeto.abbamusiclife.PlaylistManager.extra.STATUS";

    // # SHARED PREFERENCES
    private static final String PREFS_NAME = "com.nordeto.abbamusiclife.Audio472461.PlaylistManager";
    /**
     * Preference key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    // # STATES

    private volatile Playlist.Loader loader;
    /**
     * loader and expander are written by the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile; loader holds whichever Loader ran last, for a
     * load or a save.
     */
    private volatile Playlist.Expander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND
     * handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled; // DEFAULT: false
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError reads it, and
     * onDestroy checks it to leave a save unflagged.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND and SAVE read it as their source.
     */
    private static Playlist currentPlaylist;

    // Used to send broadcasts
    private LocalBroadcastManager broadcaster;


    /**
     * The name passed to super labels the IntentService worker thread.
     */
    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Creates an intent that asks this service to load the given playlist file,
     * without a limit on the playlist's age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Reads the file with a new Loader, stored in the field so a cancel can reach it; only a
     * finished, fresh read returns a Playlist, and it also tells AudioService and sets FRESH,
     * while every other outcome returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist result = null;

        loader = new Playlist.Loader();

        if (loader != null) {

            try {

                long startTime = System.currentTimeMillis();

                loader.read(this, filename);

                // When the loader ends cancelled or failed without throwing, null is returned. A
                // failure sets ERROR_LOADING, and a cancel leaves the status to the caller.
                if (!loader.isCancelled() && !loader.hasFailed()) { // if loading was neither cancelled nor failed
                    // Age runs from the loader's timestamp to the moment the read began: with
                    // startTime 10,000 and timestamp 4,000 the age is 6,000 ms, stale under a
                    // 5,000 ms limit but accepted when the limit is 0, which disables the check.
                    long playlistAge = startTime - loader.timestamp;

                    // too old (or from the future): report it as stale
                    if (maxAgeInMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else { // playlist is valid and not canceled/stale
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist or broadcasts it.
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // end the loading status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND rather than ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * Returns UNKNOWN when the preference was never written; otherwise maps the stored name back
     * with valueOf, which throws IllegalArgumentException for a name that is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (null != settings) {
            if (settings.contains(STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }


    /**
     * Returns the name of the preference file that setStatus and readStatus use.
     */
    public static String getPrefsName() {return PREFS_NAME;}


    /**
     * Replaces the static playlist that EXPAND and SAVE use as their source.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio472461_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * Refuses a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise marks SAVING, writes through a Loader wrapping the playlist and reports
     * SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Keeping the writer in loader lets onStartCommand reach it; onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.Loader(playlist);

        if (null == loader) {
            return;
        }

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * The field is set before the value is persisted, and commit() writes synchronously on the
     * calling thread, so a receiver calling readStatus after a broadcast sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor writer = settings.edit();
            if (null != writer) {
                writer.putString(STATUS, status.name());
                writer.commit();
            }
        }
    }


    /**
     * Takes EXTRA_STATUS from the status field, so callers call setStatus first; a null filename
     * or id is left out rather than sent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_ERROR);

        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) { result.putExtra(EXTRA_FILENAME, filename); }
        if (null != playlistId) { result.putExtra(EXTRA_PLAYLIST_ID, playlistId); }

        broadcaster.sendBroadcast(result);
    }


    /**
     * Returns null until a load or expand succeeds in this process or setCurrentPlaylist sets it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    //----------------------------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        // Reads the persisted status, so it reflects the last setStatus of any instance in this
        // app, not only a live service.
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }


    static boolean isLoading(ContextWrapper context) {

        boolean result = false;
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading too, so a caller checking isLoading also sees an expansion
        // in progress.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }


    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as saving here as well, since an expansion can end in a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent may broadcast
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A running or pending load is flagged CANCELLED when the service goes away, but not while
        // the status is SAVING, so a save's Loader is not flagged.
        if (! (status == PlaylistStatus.SAVING) && null != loader && (loader.isRunning() || (loader.isPending()))) {
            loader.state = Playlist.Loader.LoadState.CANCELLED;
        }

        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
    * This method is invoked on the worker thread with a request to process.
    * Only one Intent is processed at a time, but the processing happens on a
    * worker thread that runs independently from other application logic.
    * So, if this code takes a long time, it will hold up other requests to
    * the same IntentService, but it will not hold up anything else.
    * When all requests have been handled, the IntentService stops itself,
    * so you should not call {@link #stopSelf}.
    *
    * @param intent The value passed to {@link
    *               android.content.Context#startService(Intent)}.
    */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {

                // LOADING is recorded before validation, so an empty filename still moves the
                // status on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
                // createLoadIntent always sends 0 instead.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist resultPlaylist = loadPlaylist(filename, maxAgeInMillis);

                // Cancellation is checked after the load returns, on the service flag, the loader
                // and any earlier expander, and replaces whatever status loadPlaylist set with
                // CANCELLED_LOADING.
                if (! cancelled && (null == loader || ! loader.isCancelled()) && ! (null != expander && expander.isCancelled())) { //  if not canceled
                    if (null != resultPlaylist) {
                        if (null != resultPlaylist) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the source for later EXPAND and SAVE
                            // intents.
                            currentPlaylist = resultPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the static currentPlaylist, so a LOAD or setCurrentPlaylist must
                // come first, or the request ends with ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;

                if (null == sourcePlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is kept apart so the error broadcasts after expansion can still name the
                // source playlist.
                String sourcePlaylistId = sourcePlaylist.id;
                Playlist resultPlaylist = null;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns the save off; a null filename passes this test and, if
                // saving was asked for, savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (null != sourcePlaylist) {

                    Resources resources = getResources();

                    if (null != resources) {
                        // The expander is stored in the field before expanding, so a CANCEL
                        // arriving on the main thread can stop it midway.
                        expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);

                        if (null != expander) {

                            // The four arrays come from the resource ids in the intent and are
                            // passed to expand together, after the source's artist, description,
                            // album and artwork are copied onto the expander.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.artist = sourcePlaylist.artist;
                            expander.description = sourcePlaylist.description;
                            expander.album = sourcePlaylist.album;
                            expander.artwork = sourcePlaylist.artwork;
                            resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                //----------------------------------------------------------------------------------------------
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);

                } else if (null != resultPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before currentPlaylist is replaced and before the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(resultPlaylist);

                    if (null != resultPlaylist) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = resultPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    // The save runs on the same worker thread, so it finishes before the next
                    // queued intent, and its SAVED or error broadcast follows the EXPANDED one.
                    if (saveAfterExpanding) {
                        savePlaylist(resultPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }

            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // SAVE writes whatever playlist is in currentPlaylist; with none, savePlaylist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier intent instead of waiting behind
        // it.
        if (null != intent && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service even with intents still queued, which
            // brings on onDestroy to cancel anything left.
            stopSelf();
        }
        // The CANCEL intent is still handed to super, which queues it; onHandleIntent does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
