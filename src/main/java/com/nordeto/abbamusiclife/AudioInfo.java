/*
 * Holds the five text tags that MediaMetadataRetriever reads from a track's file. read fills a new
 * instance, and any field is null when its tag is missing.
 */
package com.nordeto.abbamusiclife;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file.
 */
public class AudioInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String year;

    /**
     * Reads the tags of the file at path, or returns null when it has none.
     *
     * @throws RuntimeException when the file can't be read
     * @throws IOException when the retriever can't be released
     */
    static AudioInfo read(String path) throws IOException {
        // A new retriever for each call; the finally releases it even when setDataSource throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            AudioInfo info = new AudioInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // One present tag is enough to return the object. A file with only a title gives an
            // AudioInfo whose other four fields are null.
            boolean none = (info.title == null) && (info.artist == null) && (info.album == null)
                    && (info.genre == null) && (info.year == null);
            return none ? null : info;
        } finally {
            retriever.release();
        }
    }
}
