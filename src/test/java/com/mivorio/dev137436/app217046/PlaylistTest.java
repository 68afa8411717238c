package com.mivorio.dev137436.app217046;

import static com.mivorio.dev137436.app217046.Playlist.AdvanceReason.ERROR;
import static com.mivorio.dev137436.app217046.Playlist.AdvanceReason.MANUAL;
import static com.mivorio.dev137436.app217046.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist list(int size, Playlist.ShuffleMode shuffle) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) items.add(new AudioItem("T" + i, "t" + i + ".wav", null, null));
        Playlist playlist = new Playlist("id", "title", items);
        playlist.shuffleMode = shuffle;
        return playlist;
    }

    @Test
    public void sequentialMovesStopRepeatOrWrapByRepeatMode() {
        Playlist p = list(3, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(p.moveNext(MANUAL) && p.moveNext(TRACK_ENDED));
        assertFalse(p.moveNext(TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveNext(TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.moveNext(ERROR));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveNext(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.movePrevious());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.movePrevious());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachItemOnceARoundAndPreviousRetracesIt() {
        Playlist p = list(4, Playlist.ShuffleMode.SHUFFLE);
        List<Integer> order = new ArrayList<>(List.of(0));
        for (int i = 0; i < 3; i++) {
            assertTrue(p.moveNext(MANUAL));
            order.add(p.getCurrentIndex());
        }
        assertEquals(4, new HashSet<>(order).size());
        assertFalse(p.moveNext(MANUAL));
        for (int i = 2; i >= 0; i--) {
            assertTrue(p.movePrevious());
            assertEquals(order.get(i), (Integer) p.getCurrentIndex());
        }
        p.setCurrentIndex(order.get(3));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        for (int i = 0; i < 8; i++) {
            int before = p.getCurrentIndex();
            assertTrue(p.moveNext(MANUAL));
            assertTrue(before != p.getCurrentIndex());
        }
    }

    @Test
    public void expandReadsTitlesOfM3uAndPlsAndKeepsOtherEntries() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("#EXTM3U\n#EXTINF:-1 group=\"a,b\",Quoted, Title\n"
                + "http://127.0.0.1:1/one.mp3\n\n#EXTINF:5,\nsub/two.ogg\n"));
        server.enqueue(new MockResponse().setBody("[playlist]\nFile2=/live\nTitle2=Second\nFile1=http://h/x.wav\n"));
        String m3u = server.url("/lists/mix.m3u").toString();
        Playlist p = new Playlist.PlaylistExpander("k", "t").expand(new String[]{"bell.wav", m3u, server.url("/r.pls").toString()},
                new String[]{"Bell", "Mix", "Radio"}, null, new String[]{"asset", "m3u", "pls"}).build();
        server.shutdown();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) titles.add(p.getItem(i).title + "|" + p.getItem(i).sourceType);
        assertEquals(List.of("Bell|ASSET", "Quoted, Title|FILE", "Mix 2|FILE", "Radio 1|FILE", "Second|SHOUTCAST"), titles);
        assertEquals(server.url("/lists/sub/two.ogg").toString(), p.getUri(2));
        assertEquals(server.url("/live").toString(), p.getUri(4));
    }
}
