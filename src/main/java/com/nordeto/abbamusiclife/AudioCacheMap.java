/*
 * Holds one CacheItem per key in a concurrent map, where setters create entries on demand. Status
 * changes go to statusListener. merge combines two maps and deletes a superseded downloaded file,
 * reporting to deleteListener. write and read use a private file with one tab-separated record per
 * line.
 */
package com.nordeto.abbamusiclife;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached items by key. It is saved as one line per key: key, status, downloaded flag,
 * progress and path, separated by tabs.
 */
public class AudioCacheMap {

    /**
     * merge calls this after each delete attempt, passing the result of File.delete.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * This lets write and merge iterate while other threads change entries, and as a
     * ConcurrentHashMap it rejects null keys.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public volatile DeleteListener deleteListener;
    public volatile AudioCacheApi.CacheStatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Every setter goes through this, so writing any field of an unknown key adds a fresh
     * CacheItem for it.
     */
    private CacheItem item(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets CacheItem.empty(), which is not stored, so the getters never add
        // entries: isCached on a new map leaves contains false.
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Creates the entry for a new key, and tells the status listener when the status changes.
     */
    public void setStatus(String key, CacheItem.Status status) {
        // This is read before item() inserts the key, so the first setStatus for a key always
        // notifies, whatever status a new CacheItem starts with.
        boolean isNew = !items.containsKey(key);
        CacheItem item = item(key);
        if (isNew || (item.status != status)) {
            item.status = status;
            // The field is read once into a local, so a listener cleared by another thread between
            // the check and the call is never called as null.
            AudioCacheApi.CacheStatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * The app's folder in the shared Music directory, where downloads go.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * A file in the download folder that does not exist yet, named after the key's last path
     * segment.
     */
    public String generatePath(String key) {
        // For example, a/b/song.mp3 gives song.mp3. A key without a slash is used whole, since
        // lastIndexOf returns -1, and a trailing slash leaves an empty name that becomes audio.
        String name = key.substring(key.lastIndexOf('/') + 1);
        if (name.isEmpty()) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        // This tries 1_song.mp3, then 2_song.mp3 and so on. Nothing is created, so two calls in a
        // row can return the same path.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Adds the other map's entries. Where both hold a key the downloaded entry wins, this map's
     * when both or neither are, and a downloaded file that no entry keeps is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            CacheItem unused = theirs;
            // Theirs replaces mine only in two cases. When mine is missing, unused becomes null.
            // When only theirs is downloaded, unused becomes mine, which is not downloaded. Either
            // way replacing never deletes a file.
            if (mine == null || (theirs.downloaded && !mine.downloaded)) {
                // Both maps now hold the same CacheItem object, so a setter on either map changes
                // it for both.
                items.put(key, theirs);
                unused = mine;
            }
            // getPath now reads the kept entry, so a file that both entries point to is kept. For
            // example, with both downloaded, mine at x.mp3 and theirs at 1_x.mp3, mine stays and
            // 1_x.mp3 is deleted.
            if ((unused != null) && unused.downloaded && !unused.path.equals(getPath(key))
                    && new File(unused.path).exists()) {
                boolean result = new File(unused.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, unused.path, result);
                }
            }
        }
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    public void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier contents, and the lines follow the map's iteration
        // order, which is unspecified.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + '\t' + item.status.name() + '\t' + item.downloaded + '\t'
                        + item.progress + '\t' + item.path + '\n');
            }
        }
    }

    /**
     * Adds the entries saved in the app's private file of that name.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it can't be read, or a line is not in the saved format
     */
    public void read(Context context, String filename) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The limit of 5 keeps any further tabs inside the path. A line with fewer than
                // four tabs, an empty line included, leaves too few fields and throws
                // IndexOutOfBoundsException.
                String[] fields = line.split("\t", 5);
                CacheItem item = new CacheItem();
                // valueOf and parseInt throw IllegalArgumentException or its subclass
                // NumberFormatException. parseBoolean never throws and reads anything but true,
                // ignoring case, as false.
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.path = fields[4];
                // A later line for the same key wins, and the entries from lines before a bad line
                // stay in the map.
                items.put(fields[0], item);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new IOException("not a saved audio cache", e);
        }
    }
}
