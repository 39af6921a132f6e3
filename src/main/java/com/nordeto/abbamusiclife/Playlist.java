/*
 * Playlist data with two helpers. Loader reads or writes one saved file, a long save time followed
 * by the serialized Playlist, and tracks its progress in state. Expander is a Playlist that fills
 * its own tracks from parallel arrays, and build copies it into a plain Playlist. In both, a
 * CANCELLED state set from another thread is kept, because the work checks for it before each
 * change of state.
 */
package com.nordeto.abbamusiclife;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is saved in the app's private files as the time it was saved
 * followed by the serialized playlist.
 */
public class Playlist implements Serializable {
    public String id;
    public String name;
    /**
     * Serialized with the playlist, so each AudioItem, path included, is saved too.
     */
    public List<AudioItem> tracks = new ArrayList<>();

    public String description, imageUrl, category, metadata, properties, attributes, extras, version,
            author, artwork, options, creator, artist, album;
    public long updated, created;
    public int position, mode, flags;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies id, name and every other field but the tracks.
     */
    Playlist(Playlist from) {
        // this() gives the copy its own new empty list, which Expander.build then fills.
        this(from.id, from.name);
        description = from.description;
        imageUrl = from.imageUrl;
        category = from.category;
        metadata = from.metadata;
        properties = from.properties;
        attributes = from.attributes;
        extras = from.extras;
        version = from.version;
        author = from.author;
        artwork = from.artwork;
        options = from.options;
        creator = from.creator;
        artist = from.artist;
        album = from.album;
        updated = from.updated;
        created = from.created;
        position = from.position;
        mode = from.mode;
        flags = from.flags;
    }

    /**
     * Reads a saved playlist (the no-argument form) or writes one. Its state may be set to
     * CANCELLED from another thread.
     */
    public static class Loader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist that was read had been saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Given to the constructor for write, or set by read. It is null until then for the
         * no-argument form.
         */
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when no playlist was saved under the name
         * @throws IOException when the file can't be read as a playlist
         */
        public void read(Context context, String filename) throws IOException {
            begin();
            // openFileInput throws FileNotFoundException when nothing was saved. It is caught
            // below as an IOException, which marks the state FAILED and rethrows.
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                timestamp = in.readLong();
                // A file holding something other than a Playlist throws ClassCastException here,
                // which is wrapped in an IOException below.
                playlist = (Playlist) in.readObject();
                // A stored null returns normally with state FAILED and no playlist, so callers
                // must check hasFailed as well as exceptions.
                finish(playlist != null);
            } catch (ClassNotFoundException | ClassCastException e) {
                finish(false);
                throw new IOException(e);
            } catch (IOException e) {
                finish(false);
                throw e;
            }
        }

        public void write(Context context, String filename) throws IOException {
            begin();
            // MODE_PRIVATE replaces any earlier file of that name.
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // The current time goes first in the stream, and read returns it in timestamp.
                out.writeLong(System.currentTimeMillis());
                out.writeObject(playlist);
                finish(true);
            } catch (IOException e) {
                finish(false);
                throw e;
            }
        }

        /**
         * A cancel that came before the work started is kept.
         */
        private void begin() {
            if (state != LoadState.CANCELLED) {
                state = LoadState.RUNNING;
            }
        }

        /**
         * Only RUNNING changes here, so a cancel that arrived mid-read or mid-write stays
         * CANCELLED even when the work succeeded.
         */
        private void finish(boolean succeeded) {
            if (state == LoadState.RUNNING) {
                state = succeeded ? LoadState.DONE : LoadState.FAILED;
            }
        }

        /**
         * The context is unused. This returns the playlist given or read, which is null before a
         * successful read.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }

    /**
     * Builds a playlist with the given id and name, the fields set on it, and one track per entry
     * of the arrays given to expand.
     */
    public static class Expander extends Playlist {
        /**
         * Uses Loader's states; expand and cancel set only RUNNING, DONE and CANCELLED, never
         * FAILED.
         */
        private volatile Loader.LoadState state = Loader.LoadState.PENDING;

        public Expander(String id, String name) {
            super(id, name);
        }

        /**
         * All four arrays are read at the same index, so titles, descriptions and trackTypes need
         * at least as many entries as files. Each track's id is its index ("0", "1" and so on),
         * and its url comes from files.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = Loader.LoadState.RUNNING;
            }
            // A cancel stops adding tracks between entries and keeps those already added. Calling
            // expand again appends another set of tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(String.valueOf(i), titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = Loader.LoadState.DONE;
            }
            return this;
        }

        public Playlist build() {
            // A new Playlist with copied fields and its own list holding the same AudioItem
            // objects, so later changes to this Expander's list don't reach it.
            Playlist playlist = new Playlist(this);
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = Loader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == Loader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == Loader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == Loader.LoadState.RUNNING;
        }
    }
}
