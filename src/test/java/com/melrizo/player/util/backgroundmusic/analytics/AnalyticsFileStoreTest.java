/*
 * Tests PlaybackEvent's CSV row and completion figure, and how AnalyticsFileStore keeps events in
 * a tunebox_analytics folder under the app's files directory. Rows go to an -active.csv file,
 * which becomes an -finished.csv file once it passes 1 MiB or when finished explicitly. Finished
 * files are listed oldest first in batches of 20, and those past their age limit are deleted.
 */
package com.melrizo.player.util.backgroundmusic.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.App;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsFileStoreTest {
    private final App app = App.getInstance();
    private final File dir = new File(app.getFilesDir(), "tunebox_analytics");

    static PlaybackEvent event(String trackName) {
        PlaybackEvent event = new PlaybackEvent();
        event.deviceId = "dev";
        event.accountId = "acc";
        event.trackName = trackName;
        event.trackDuration = 183;
        // 61 s played of a 183 s track gives 61 / 183 = 33.33 percent, rounded to two places.
        event.setTimes(0, 61_000);
        event.computeCompletion();
        return event;
    }

    private File[] files(String suffix) {
        return dir.listFiles((d, name) -> name.endsWith(suffix));
    }

    @Test
    public void csvRowRoundTripsQuotesCommasAndEmptyFields() {
        PlaybackEvent event = event("He said \"hi\", twice");
        event.artistName = "";
        event.stationName = "a,b";
        PlaybackEvent back = PlaybackEvent.fromCsvLine(event.toCsvRow());
        assertEquals(event.trackName, back.trackName);
        assertEquals("a,b", back.stationName);
        // An empty artist comes back as null, the same as the album that was never set.
        assertNull(back.artistName);
        assertNull(back.trackAlbum);
        assertEquals(61, back.durationPlayed);
        assertEquals(33.33, back.completionPercentage, 0.0);
        // A line with too few fields parses to null instead of throwing.
        assertNull(PlaybackEvent.fromCsvLine("a,b,c"));
    }

    @Test
    public void completionIsRoundedCappedAndNullWithoutDuration() {
        PlaybackEvent event = event("t");
        // 200.5 s of 183 s would be about 109.6 percent, so completion is capped at 100.
        event.setTimes(0, 200_500);
        event.computeCompletion();
        assertEquals(100.0, event.completionPercentage, 0.0);
        // With zero duration there is no completion, and the row ends with an empty last field.
        event.trackDuration = 0;
        event.computeCompletion();
        assertNull(event.completionPercentage);
        assertTrue(event.toCsvRow().endsWith(","));
    }

    @Test
    public void rotatesBySizeAndFinishesOnlyWrittenFiles() throws Exception {
        AnalyticsFileStore store = new AnalyticsFileStore(app);
        // Finishing before anything is written leaves no file at all.
        store.finishActiveFile();
        assertEquals(0, files(".csv").length);

        // 1000 rows of over 1000 characters each pass 1024 × 1024 bytes once. That yields one
        // finished file and a new active one.
        for (int i = 0; i < 1000; i++) {
            store.appendEvent(event("x".repeat(1000)));
        }
        assertEquals(1, files("-finished.csv").length);
        assertTrue(files("-finished.csv")[0].length() >= 1024 * 1024);
        List<String> lines = Files.readAllLines(files("-active.csv")[0].toPath());
        assertEquals(PlaybackEvent.csvHeader(), lines.get(0));
        // The header appears once in the file, as its first line.
        assertEquals(1, lines.stream().filter(line -> line.startsWith("deviceId,")).count());
        // Finishing now turns the written active file into a second finished file and leaves no
        // active one.
        store.finishActiveFile();
        assertEquals(2, files("-finished.csv").length);
        assertEquals(0, files("-active.csv").length);
    }

    @Test
    public void listsOldestFinishedFirstInBatchesAndDropsExpired() throws Exception {
        dir.mkdirs();
        // Writes 25 one-byte finished files whose names carry the numbers 1700000000010 to
        // 1700000000034.
        for (int i = 0; i < 25; i++) {
            Files.write(new File(dir, "playback-analytics-17000000000" + (10 + i) + "-finished.csv").toPath(), new byte[]{'x'});
        }
        List<File> batch = new AnalyticsFileStore(app).listFinishedFiles();
        // One listing returns 20 files, lowest numbers first, leaving the last five for a later
        // batch.
        assertEquals(20, batch.size());
        assertTrue(batch.get(0).getName().contains("1700000000010"));
        assertTrue(batch.get(19).getName().contains("1700000000029"));

        File old = batch.get(0);
        File recent = batch.get(1);
        // Eight days old is past the expiry and six days is not, so the cut-off lies between them.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        recent.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6));
        new AnalyticsFileStore(app).deleteExpiredFiles();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
