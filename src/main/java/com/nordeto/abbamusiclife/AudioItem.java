/*
 * Serializable track record kept inside a Playlist, so it is saved along with it. All fields are
 * public and mutable.
 */
package com.nordeto.abbamusiclife;

import java.io.Serializable;

/**
 * One track of a playlist. The url names its audio, and path is the local file once fetched.
 */
public class AudioItem implements Serializable {
    public String id;
    public String title;
    public String description;
    public String url;
    public String path;
    public String type;

    /**
     * path is left null here; AudioDataFetcher sets it when a fetch gives the local file.
     */
    public AudioItem(String id, String title, String description, String url, String type) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }
}
