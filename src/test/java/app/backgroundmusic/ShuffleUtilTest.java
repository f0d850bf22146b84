package app.backgroundmusic;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ShuffleUtilTest {

    /** Items are artist and album ("A2"): no artist twice in a row where the list allows, else no album. */
    @Test public void shuffleSpacesArtistsThenAlbums() {
        for (int run = 0; run < 50; run++) {
            assertSpaced("A1 A1 A2 A2 B1 B1 B2 C1", 1);
            assertSpaced("A1 A1 A2 A2 A3", 2);
        }
    }

    static void assertSpaced(String songs, int keyLength) {
        List<String> list = new ArrayList<>(Arrays.asList(songs.split(" ")));
        ShuffleUtil.shuffle(list, s -> s.substring(0, 1), s -> s);
        for (int i = 1; i < list.size(); i++) {
            assertNotEquals(list.toString(), list.get(i - 1).substring(0, keyLength), list.get(i).substring(0, keyLength));
        }
    }
}
