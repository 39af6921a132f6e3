/*
 * Callback for AudioScreen.readInfo when the file could be read; a null argument means the file
 * has no tags.
 */
package com.nordeto.abbamusiclife;

/**
 * Told the tags read from a track's file, or null when it has none.
 */
public interface AudioInfoListener {
    void onAudioInfo(AudioInfo info);
}
