/*
 * Checks Playlist's index moves on a three-item list A, B, C. It covers how moveNext and
 * movePrevious behave under each repeat mode and advance reason, and that shuffle visits each item
 * once per round while previous retraces the shuffled order.
 */
package com.mivorio.dev137436.app217046;

import static com.mivorio.dev137436.app217046.AudioItem.SourceType.ASSET;
import static com.mivorio.dev137436.app217046.Playlist.AdvanceReason.MANUAL;
import static com.mivorio.dev137436.app217046.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Playlist p = new Playlist("id", "t", List.of(new AudioItem("A", "a.wav", null, ASSET),
            new AudioItem("B", "b.wav", null, ASSET), new AudioItem("C", "c.wav", null, ASSET)));

    @Test
    public void movesStopReplayOrWrapByRepeatMode() {
        // From index 0, two moves reach index 2, and with repeat off a third move fails. Under
        // ONE_TRACK, TRACK_ENDED replays (the index stays 2), but a MANUAL move past the end still
        // fails. Under ALL_TRACKS, moving forward wraps from 2 to 0, and moving back wraps from 0
        // to 2.
        assertTrue(p.moveNext(MANUAL) && p.moveNext(TRACK_ENDED));
        assertFalse(p.moveNext(TRACK_ENDED));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveNext(TRACK_ENDED));
        assertFalse(p.moveNext(MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveNext(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.movePrevious());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.movePrevious());
    }

    @Test
    public void shufflePlaysEachItemOnceARoundAndPreviousRetracesIt() {
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order = new ArrayList<>(List.of(0));
        // The limit of 5 stops the loop if shuffle never ends. A round starting at 0 should end
        // after two moves, giving three distinct indices.
        for (int i = 0; i < 5 && p.moveNext(MANUAL); i++) {
            order.add(p.getCurrentIndex());
        }
        assertEquals(Set.of(0, 1, 2), new HashSet<>(order));
        assertEquals(3, order.size());
        assertTrue(p.movePrevious());
        // Previous returns to the second index of the shuffled order, not to a numeric neighbour.
        assertEquals(order.get(1), (Integer) p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, shuffle keeps moving past the end of each round.
        for (int i = 0; i < 6; i++) {
            assertTrue(p.moveNext(MANUAL));
        }
    }
}
