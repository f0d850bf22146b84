/*
 * Checks that PlaylistState.differsFrom reports a change when the item list's length or order or
 * the device settings differ. It reports no change when only the other constructor values differ.
 */
package app.backgroundmusic;

import static org.junit.Assert.*;

import app.backgroundmusic.PlaylistState.PlaylistItem;
import app.backgroundmusic.PlaylistState.StreamItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStateTest {
    final BackgroundMusicDevice settings = new BackgroundMusicDevice(true, "a1", false, false, false, 3000L, false);

    @Test public void differsFromComparesSettingsAndItemsButNotTheBuildTime() {
        List<PlaylistItem> items = new ArrayList<>(Arrays.asList(new StreamItem(1000, "http://h/1.wav"), new StreamItem(1000, "http://h/2.wav")));
        PlaylistState early = new PlaylistState(settings, 1L, items.subList(0, 1), 1000L);
        PlaylistState last = new PlaylistState(settings, 2L, items, 2000L, true);
        assertTrue(early.differsFrom(last));
        // After this add, both states hold the same two URLs in the same order. The different
        // second and fourth arguments and the trailing flag on last therefore must not count.
        early.addItem(new StreamItem(1000, "http://h/2.wav"));
        assertFalse(early.differsFrom(last));
        // The settings here differ from the field only in the fourth flag, and that alone counts
        // as a change.
        assertTrue(last.differsFrom(new PlaylistState(new BackgroundMusicDevice(true, "a1", false, true, false, 3000L, false), 2L, items, 2000L)));
        // Reversing keeps the same two items in the other order, so order alone must count as a
        // difference.
        Collections.reverse(items);
        assertTrue(last.differsFrom(new PlaylistState(settings, 2L, items, 2000L)));
    }
}
