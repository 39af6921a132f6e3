/*
 * Receives the outcome of an AudioDataFetcher: an error first when there is one, then the data or
 * null.
 */
package com.nordeto.abbamusiclife;

/**
 * Told what a fetch of a track gave: its data, or null after an error.
 */
public interface AudioDataListener {
    void onAudioData(AudioData data);

    /**
     * @param code -1 the download failed, -2 it was cancelled, -3 no network
     */
    void onError(String message, int code);
}
