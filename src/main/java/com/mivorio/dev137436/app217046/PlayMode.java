package com.mivorio.dev137436.app217046;

/**
 * How a track is played by default. The constant names are the values stored under the
 * DEFAULT_PLAY_MODE preference (see res/xml/podcast_preferences.xml).
 */
public enum PlayMode {
    /** Play while the audio is fetched. */
    STREAM,
    /** Download the audio to the cache first, then play the file. */
    DOWNLOAD
}
