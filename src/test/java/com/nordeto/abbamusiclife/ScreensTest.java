/*
 * Checks each of the six screens, one parameter row per activity class, against a local HTTP
 * server that answers /track.wav with four bytes and every other path with 404. Before each test
 * the activity is set up, the services it starts are run, and the first track of its playlist is
 * kept. serve points that track at the server and returns the path the audio cache will store it
 * at, so Robolectric's metadata shadow can be primed for that path. Taps go through tapFirstTrack,
 * which waits for the info dialog or a toast.
 */
package com.nordeto.abbamusiclife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Shared with ScreensExample, which walks the same screens.
     */
    static final List<Class<? extends AudioScreen>> SCREENS = Arrays.asList(Audio471013.class, Audio472452.class,
            Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class);

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        Object[][] rows = new Object[SCREENS.size()][];
        for (int i = 0; i < rows.length; i++) {
            // The simple name labels each case; the constructor keeps only the class.
            rows[i] = new Object[] {SCREENS.get(i).getSimpleName(), SCREENS.get(i)};
        }
        return Arrays.asList(rows);
    }

    private final Class<? extends AudioScreen> screenClass;
    private final Host host = new Host();
    private HttpServer server;
    private AudioScreen screen;
    private AudioItem track;

    public ScreensTest(String name, Class<? extends AudioScreen> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void startScreen() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/track.wav");
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Length -1 sends the 404 with no body; a found path answers with exactly four bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? new byte[] {1, 2, 3, 4} : new byte[0]);
            }
        });
        server.start();
        screen = Robolectric.buildActivity(screenClass).setup().get();
        host.runServices();
        // This is the playlist's own track object, so the url set in serve reaches the screen.
        track = screen.getCurrentPlaylist().tracks.get(0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String serve(String name) {
        track.url = "http://localhost:" + server.getAddress().getPort() + "/" + name;
        // A fresh AudioCacheMap computes the path for the URL; tapOnATrackShowsItsTags later finds
        // the track stored there.
        return new AudioCacheMap(null).generatePath(track.url);
    }

    /**
     * Dialog 2, once it shows.
     */
    static AlertDialog infoDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is also an AlertDialog, so it is ruled out, as is a dialog that is no
        // longer showing.
        return ((dialog instanceof ProgressDialog) || (dialog == null) || !dialog.isShowing()) ? null : dialog;
    }

    private AlertDialog tapFirstTrack() throws InterruptedException {
        screen.getListView().performItemClick(null, 0, 0);
        host.waitFor(() -> (infoDialog() != null) || (ShadowToast.getLatestToast() != null));
        // Null when the tap ended in a toast rather than a dialog.
        return infoDialog();
    }

    @Test
    public void listsThePlaylistBuiltFromTheArrays() {
        ListView list = screen.getListView();
        // Three rows, each listed by its title.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Track one", list.getAdapter().getItem(0));
        assertEquals("Track three", list.getAdapter().getItem(2));
    }

    @Test
    public void tapOnATrackShowsItsTags() throws Exception {
        String path = serve("track.wav");
        // The metadata is keyed by the cache path, so the tags come back only when the screen
        // reads the downloaded file there.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        AlertDialog info = tapFirstTrack();
        assertNotNull(info);
        // Only Audio472457 titles the dialog with the file's tag; the others keep the playlist
        // title.
        String expectedTitle = (screenClass == Audio472457.class) ? "Tag title" : "Track one";
        assertEquals(expectedTitle, shadowOf(info).getTitle());
        assertTrue(shadowOf(info).getMessage().toString().contains("Tag artist\nTag album"));
        assertEquals(path, track.path);
    }

    @Test
    public void failedDownloadShowsTheItemAlone() throws Exception {
        serve("missing.wav");
        AlertDialog info = tapFirstTrack();
        assertNotNull(info);
        // With the download failed, Audio472457 has no tag to use and shows an empty title.
        String expectedTitle = (screenClass == Audio472457.class) ? "" : "Track one";
        assertEquals(expectedTitle, shadowOf(info).getTitle());
        // A failed download still opens the dialog and shows no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unreadableFileShowsTheToast() throws Exception {
        String path = serve("track.wav");
        // Reading the downloaded file throws, which the screen reports with a toast and no dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        assertNull(tapFirstTrack());
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
