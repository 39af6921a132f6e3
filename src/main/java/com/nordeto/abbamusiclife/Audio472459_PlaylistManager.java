/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a saved playlist file, rejects it when
 * it is older than a maximum age, and stores the result in a static current playlist. Later expand
 * and save requests work on that playlist. An expand rebuilds the current playlist from four
 * string-array resources and can save it straight after. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so the static status helpers can report progress
 * from any context. Cancel requests are caught in onStartCommand on the main thread, before they
 * are queued, and reach the running loader or expander through volatile fields.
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

public class Audio472459_PlaylistManager
    extends IntentService
{
    /**
     * Each action and broadcast name is the shared prefix plus a suffix such as action.LOAD. A
     * static method call is allowed in these initializers because it needs no instance.
     */
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String BROADCAST_ACTION_ERROR = getPackagePrefix() + "broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Static, so the playlist last loaded or expanded outlives this service instance and is what
     * ACTION_EXPAND and ACTION_SAVE work on.
     */
    private static Playlist currentPlaylist = null;
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.nordeto.abbamusiclife.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.abbamusiclife.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.abbamusiclife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.nordeto.abbamusiclife.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.abbamusiclife.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The preferences file holds only the status name under STATUS_KEY, which the static getStatus
     * helpers read back.
     */
    private static final String SHARED_PREFS_NAME = "com.nordeto.abbamusiclife.Audio472459.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Expander expander;
    private volatile Playlist.Loader loader;
    private volatile PlaylistStatus status;

    public Audio472459_PlaylistManager()
    {
        super("Audio472459_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN. The stored one keeps whatever the last run
        // wrote until setStatus is called.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a maximum age of 0, which loadPlaylist treats as no limit, so a load started through
     * this helper accepts a saved file of any age. An intent without the extra gets the default
     * from onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, too old, cancelled or failed. A failed
     * open sets ERROR_LOADING. A cancelled one sets no status here, and the caller decides it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.Loader();
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                // The clock is read before the file, so age counts up to the start of the read.
                // With maxAgeMillis 86400000 and a file stamped 90000000 ms earlier, age is above
                // the limit and gives STALE. A stamp later than now gives a negative age, which is
                // also STALE.
                long now = System.currentTimeMillis();
                loader.read(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // a maximum age of zero or less accepts a saved playlist of any age
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only a fresh read reaches this point. AudioService is told before the method
                    // returns, and the caller then publishes the result as currentPlaylist.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // Reached when the read was cancelled or failed. A cancelled read leaves the
                // status at LOADING for onHandleIntent to replace.
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                // A missing file is reported as NOT_FOUND rather than as a load error, so
                // receivers of PLAYLIST_NOT_LOADED can tell the two apart.
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both catches fall through to this point and the method returns null.
            setStatus(failureStatus);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        // Falls back to UNKNOWN when nothing has been stored yet. A stored value is turned back
        // into the enum by name, matching the name() that setStatus writes.
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        return sharedpreferences != null && sharedpreferences.contains(STATUS_KEY)
            ? PlaylistStatus.valueOf(sharedpreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()))
            : playliststatus;
    }

    /**
     * Static so the constant initializers above can call it before any instance exists.
     */
    public static String getPackagePrefix()
    {
        return "com.nordeto.abbamusiclife.Audio472459.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that a later expand or save request works on, without a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field that broadcasts read and persists the same value. commit writes before
     * returning, so a status check made after this call sees the new value.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Failure paths end here. The current status goes into EXTRA_STATUS so receivers learn which
     * kind of error or cancellation it was. The file name and playlist id are added only when
     * known.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the other static checks read the persisted status, so they work from any component
     * without a handle to the running service.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING before any file is
     * touched. Otherwise the playlist is wrapped in a Loader that writes it. Success gives SAVED
     * and a PLAYLIST_SAVED broadcast, while an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field so a cancel request or onDestroy can see the writer.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.Loader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                    return;
                }
                catch (IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                return;
            }
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here because every broadcast path needs it, and intents are handled only after
        // onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is spared while the status is SAVING, so a save in progress is not cut off. A
        // load still pending or running is marked cancelled, and an active expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.Loader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        // Each branch sets a starting status first, so the static checks report the work as in
        // progress while it runs.
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without this extra allows 86400000 ms, which is 24 hours. createLoadIntent
            // passes 0 instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else
            {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the result, so a cancel that came during the read
                // wins even if loadPlaylist already recorded ERROR_LOADING.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else
                if (playlist == null)
                {
                    // A null result carries the status that loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers know why.
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent1);
                } else
                if (playlist != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    intent1.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast goes out, so a receiver that reacts by
                    // sending an expand or save request finds this playlist.
                    currentPlaylist = playlist;
                    intent1.putExtra(EXTRA_FILENAME, fileName);
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
            }
            return;
        }
        if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the playlist from the last load or expand, or the one given to
            // setCurrentPlaylist. With none there is nothing to expand.
            Playlist current = currentPlaylist;
            if (current == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = current.id;
            // All four array ids must be supplied, and each defaults to 0 when absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding;
            // A null file name passes this test, since only the empty string is excluded. If the
            // flag is set, savePlaylist then ends with ERROR_SAVING for that null name.
            if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                saveAfterExpanding = true;
            else
                saveAfterExpanding = false;
            Playlist playlist = null;
            // Only a cancel flagged before the work starts is caught here. One that arrives during
            // expand is caught by the expander check below.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expander keeps the current id and name and copies the version, created,
                    // creator and imageUrl fields, so only the track list comes from the
                    // resources.
                    expander = new Playlist.Expander(current.id, current.name);
                    if (expander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        expander.version = current.version;
                        expander.created = current.created;
                        expander.creator = current.creator;
                        expander.imageUrl = current.imageUrl;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null)
            {
                // AudioService is told before the broadcast, and currentPlaylist is replaced with
                // the expanded list before any save.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    intent1.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
                // The save runs on this same worker thread after the broadcast, so the status
                // moves on from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, fileName);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if (ACTION_SAVE.equals(action))
        {
            // Saves whatever currentPlaylist holds, and a null one ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        if (ACTION_CANCEL.equals(action))
        {
            // cancelling is done in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent joins the queue, so a cancel reaches a load or
        // expand already running on the worker thread instead of waiting behind it. The cancel
        // intent is still passed on to the queue, where onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.Loader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
