/*
 * Three levels of audio focus, from none to full playback rights.
 */
package com.mivorio.dev137436.app217046;

/**
 * Audio focus held by AudioService. NoFocusCanDuck plays on at a lowered volume; NoFocusNoDuck
 * must not be heard.
 */
public enum FocusState {
    NoFocusNoDuck,
    NoFocusCanDuck,
    Focused
}
