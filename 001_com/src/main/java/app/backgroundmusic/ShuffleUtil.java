package app.backgroundmusic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Shuffles a queue so that, where the list allows, the same artist and then the same album do not
 * play twice in a row.
 */
public class ShuffleUtil {

    /**
     * Shuffles the list in place. Each next item is taken, in random order, from those whose
     * artist differs from the previous one's, then whose album differs, and among those from the
     * artist, then the album, with the most items left, so that the largest ones are spread out.
     * A null key is never the same as another and counts no items.
     */
    public static <T> void shuffle(List<T> list, Function<T, String> artistKey, Function<T, String> albumKey) {
        List<T> rest = new ArrayList<>(list);
        Collections.shuffle(rest);
        Map<String, Integer> artistsLeft = count(rest, artistKey);
        Map<String, Integer> albumsLeft = count(rest, albumKey);
        long n = rest.size() + 1;
        list.clear();
        T previous = null;
        while (!rest.isEmpty()) {
            T best = null;
            long bestScore = -1L;
            for (T item : rest) {
                long score = (same(artistKey, previous, item) ? 0L : 2L) + (same(albumKey, previous, item) ? 0L : 1L);
                score = (score * n + artistsLeft.getOrDefault(artistKey.apply(item), 0)) * n + albumsLeft.getOrDefault(albumKey.apply(item), 0);
                if (score > bestScore) {
                    best = item;
                    bestScore = score;
                }
            }
            rest.remove(best);
            artistsLeft.computeIfPresent(artistKey.apply(best), (key, left) -> left - 1);
            albumsLeft.computeIfPresent(albumKey.apply(best), (key, left) -> left - 1);
            list.add(best);
            previous = best;
        }
    }

    private static <T> Map<String, Integer> count(List<T> items, Function<T, String> key) {
        Map<String, Integer> counts = new HashMap<>();
        for (T item : items) {
            if (key.apply(item) != null) {
                counts.merge(key.apply(item), 1, Integer::sum);
            }
        }
        return counts;
    }

    private static <T> boolean same(Function<T, String> key, T a, T b) {
        String keyA = a == null ? null : key.apply(a);
        return keyA != null && keyA.equals(key.apply(b));
    }
}
