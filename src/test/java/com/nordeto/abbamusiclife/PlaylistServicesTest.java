/*
 * Runs the same four tests against each of six playlist services, one parameter row per service,
 * because the services share their jobs and extras but differ in naming. A row gives the number
 * used in the action prefix, a public preferences name or null, a Playlist field to check after a
 * save and reload, and method references that build a load intent, get and set the current
 * playlist, and read the stored status. Each test sends intents through Host, runs the worker
 * once, and checks the status, the broadcasts collected by listen, and the playlist held by the
 * service and by AudioService.
 */
package com.nordeto.abbamusiclife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each job of the six playlist services, through their own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistServicesTest {
    /**
     * Extra keys share this one prefix across all services, while actions and broadcasts use the
     * per-service prefix.
     */
    private static final String EXTRA = "com.nordeto.abbamusiclife.PlaylistManager.extra.";

    /**
     * The {0} pattern puts the service number into each case's name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        // Only 471013 and 472461 expose a preferences name, and the accessor names differ per
        // service, which is why they come in as method references.
        return Arrays.asList(
                row("471013", Audio471013_PlaylistManager.prefsName(), "imageUrl", Audio471013_PlaylistManager.class, Audio471013_PlaylistManager::getLoadIntent,
                        Audio471013_PlaylistManager::getCurrentPlaylist, Audio471013_PlaylistManager::setCurrentPlaylist,
                        Audio471013_PlaylistManager::readStatus),
                row("472452", null, "metadata", Audio472452_PlaylistManager.class, Audio472452_PlaylistManager::createLoadIntent,
                        Audio472452_PlaylistManager::getCurrentPlaylist, Audio472452_PlaylistManager::setCurrentPlaylist,
                        Audio472452_PlaylistManager::getStatus),
                row("472455", null, "author", Audio472455_PlaylistManager.class, Audio472455_PlaylistManager::createLoadIntent,
                        Audio472455_PlaylistManager::getLoadedPlaylist, Audio472455_PlaylistManager::setLoadedPlaylist,
                        Audio472455_PlaylistManager::getStatus),
                row("472457", null, "options", Audio472457_PlaylistManager.class, Audio472457_PlaylistManager::createLoadIntent,
                        Audio472457_PlaylistManager::getCurrentPlaylist, Audio472457_PlaylistManager::setCurrentPlaylist,
                        Audio472457_PlaylistManager::readStatus),
                row("472459", null, "creator", Audio472459_PlaylistManager.class, Audio472459_PlaylistManager::createLoadIntent,
                        Audio472459_PlaylistManager::getCurrentPlaylist, Audio472459_PlaylistManager::setCurrentPlaylist,
                        Audio472459_PlaylistManager::getStatus),
                row("472461", Audio472461_PlaylistManager.getPrefsName(), "album", Audio472461_PlaylistManager.class, Audio472461_PlaylistManager::createLoadIntent,
                        Audio472461_PlaylistManager::getCurrentPlaylist, Audio472461_PlaylistManager::setCurrentPlaylist,
                        Audio472461_PlaylistManager::readStatus));
    }

    /**
     * Packs the arguments in the constructor's order; the runner passes each array to the
     * constructor.
     */
    private static Object[] row(String number, String prefsName, String copiedField, Class<?> service, BiFunction<Context, String, Intent> loadIntent,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status) {
        return new Object[] {number, prefsName, copiedField, service, loadIntent, current, setCurrent, status};
    }

    private final Host host = new Host();
    private final String prefix;
    /** The preference file name that the service makes public, or null. */
    private final String prefsName;
    /** A field that the service copies into the expanded playlist. */
    private final String copiedField;
    private final Class<?> service;
    private final BiFunction<Context, String, Intent> loadIntent;
    /**
     * The playlist accessors are static on each service, so tests set the playlist before a job
     * and read it afterwards.
     */
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    /**
     * Reads the status the service stored, given the application as context.
     */
    private final Function<ContextWrapper, PlaylistStatus> status;

    public PlaylistServicesTest(String number, String prefsName, String copiedField, Class<?> service, BiFunction<Context, String, Intent> loadIntent,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status) {
        // For number "472452" the prefix is
        // com.nordeto.abbamusiclife.Audio472452.PlaylistManager., which intent() follows with
        // action. plus a name.
        this.prefix = "com.nordeto.abbamusiclife.Audio" + number + ".PlaylistManager.";
        this.prefsName = prefsName;
        this.copiedField = copiedField;
        this.service = service;
        this.loadIntent = loadIntent;
        this.current = current;
        this.setCurrent = setCurrent;
        this.status = status;
    }

    @Before
    public void clearCurrentPlaylist() {
        // The current playlist is static, so it would otherwise carry over from the previous test.
        setCurrent.accept(null);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, host.app, service);
    }

    /**
     * Delivers the intent, then idles the worker and main looper once; unlike runServices, intents
     * the job starts are not delivered.
     */
    private void run(Intent intent) {
        host.deliver(intent);
        host.idle();
    }

    private Intent expandIntent(String filename) {
        // The resource arrays give the files, titles, descriptions and track types to expand into
        // tracks; SAVE_AFTER_EXPANDING has the result written to filename.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandBuildsAndSavesThePlaylistThatLoadRestores() throws Exception {
        List<Intent> expanded = host.listen(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED");
        Playlist playlist = new Playlist("7", "Seven");
        // Set by reflection, so each service's own copied field is checked after the round trip.
        Playlist.class.getField(copiedField).set(playlist, "kept");
        setCurrent.accept(playlist);
        run(expandIntent("seven"));
        // SAVED rather than EXPANDED, because the expand ends by saving.
        assertEquals(PlaylistStatus.SAVED, status.apply(host.app));
        // One EXPANDED and one SAVED broadcast, the expanded one first with the playlist id.
        assertEquals(2, expanded.size());
        assertEquals("7", expanded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, current.get().tracks.size());
        // The service also hands its playlist to AudioService.playlist.
        assertEquals(current.get(), AudioService.playlist);

        // Cleared before loading, so whatever comes back must have been read from the file.
        setCurrent.accept(null);
        List<Intent> loaded = host.listen(prefix + "broadcast.PLAYLIST_LOADED");
        run(loadIntent.apply(host.app, "seven"));
        assertEquals(PlaylistStatus.FRESH, status.apply(host.app));
        assertEquals(1, loaded.size());
        Playlist restored = current.get();
        assertEquals("Seven", restored.name);
        assertEquals("kept", Playlist.class.getField(copiedField).get(restored));
        // The second track checks every field taken from the test resources after the round trip.
        AudioItem track = restored.tracks.get(1);
        assertEquals("Track two", track.title);
        assertEquals("Second placeholder track", track.description);
        assertEquals("http://localhost:8000/track2.wav", track.url);
        assertEquals("audio", track.type);
        assertEquals(restored, AudioService.playlist);
    }

    @Test
    public void missingStaleOrUnreadableFileIsNotLoaded() throws Exception {
        List<Intent> notLoaded = host.listen(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        // A file never written gives NOT_FOUND, both as stored status and in the STATUS extra.
        run(loadIntent.apply(host.app, "missing"));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(host.app));
        assertEquals("NOT_FOUND", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));

        // Writes a playlist file with Playlist.Loader directly, without the service.
        new Playlist.Loader(new Playlist("1", "One")).write(host.app, "old");
        Thread.sleep(20);
        // After 20 ms of sleep, a limit of 10 ms makes the file at least twice too old, so it is
        // STALE.
        run(loadIntent.apply(host.app, "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE, status.apply(host.app));
        assertEquals("STALE", notLoaded.get(1).getStringExtra(EXTRA + "STATUS"));

        // Bytes that are not a playlist give ERROR_LOADING.
        Files.write(host.app.getFileStreamPath("garbled").toPath(), "no playlist here".getBytes());
        run(loadIntent.apply(host.app, "garbled"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(host.app));
        assertEquals("ERROR_LOADING", notLoaded.get(2).getStringExtra(EXTRA + "STATUS"));

        // A Loader over null writes a file holding no playlist, which also counts as
        // ERROR_LOADING.
        new Playlist.Loader(null).write(host.app, "empty");
        run(loadIntent.apply(host.app, "empty"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(host.app));
        assertEquals("ERROR_LOADING", notLoaded.get(3).getStringExtra(EXTRA + "STATUS"));
        // None of the four failed loads sets a current playlist.
        assertNull(current.get());
    }

    @Test
    public void saveWithoutPlaylistFails() {
        List<Intent> errors = host.listen(prefix + "broadcast.ERROR");
        // SAVE with no current playlist, since the Before method cleared it.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(host.app));
        assertEquals("ERROR_SAVING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        // Services with a public preferences name must also keep the status there under the STATUS
        // key.
        if (prefsName != null) {
            assertEquals("ERROR_SAVING", host.app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("STATUS", null));
        }
    }

    @Test
    public void cancelledServiceCancelsTheLoadAndTheExpand() throws Exception {
        new Playlist.Loader(new Playlist("1", "One")).write(host.app, "one");
        List<Intent> errors = host.listen(prefix + "broadcast.ERROR");
        // The cancel stays in force: both this load and the later expand report as cancelled.
        host.deliver(intent("CANCEL"));
        run(loadIntent.apply(host.app, "one"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(host.app));
        assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancelled load leaves no current playlist behind.
        assertNull(current.get());

        setCurrent.accept(new Playlist("1", "One"));
        run(expandIntent("one"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(host.app));
        // The second ERROR broadcast comes from the cancelled expand.
        assertEquals(2, errors.size());
    }
}
