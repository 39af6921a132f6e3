/*
 * Immutable pair handed to AudioDataListener when a fetch succeeds: the track's url and the local
 * path of its audio.
 */
package com.nordeto.abbamusiclife;

/**
 * What a fetch gives for a track: its url and the local path of its audio.
 */
public class AudioData {
    public final String url;
    public final String path;

    public AudioData(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
