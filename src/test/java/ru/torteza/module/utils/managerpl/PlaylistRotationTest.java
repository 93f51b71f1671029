/*
 * Builds movies whose begin and end dates are whole days away from now and feeds them to
 * PlaylistBuilder. createPlaylists forms the dated playlists plus a trailing default, and
 * fillPlaylists puts the movies into them. getActivePlaylist picks today's playlist, and
 * getPlayableTrack and buildServicePlaylist choose among the tracks whose files exist under
 * ManagerPL.TRACKS_DIR. The first test writes one track file into that directory and removes it
 * afterwards, along with the directory if the test made it; the second test needs no files.
 */
package ru.torteza.module.utils.managerpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.reference.adv.Movie;

/**
 * J36: the ad movies from the references become dated playlists; the player gets tracks of the
 * campaign running today whose files are on disk, and a service screen gets that service's tracks.
 */
class PlaylistRotationTest {

    /**
     * DAY is a long, so fromDays * DAY is computed in long arithmetic; 10 days is 864,000,000 ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static Movie movie(int id, Integer service, String url, int fromDays, int toDays) {
        Movie m = new Movie();
        m.setId(id);
        m.setIdService(service);
        m.setUrl(url);
        // Dates are relative to the current time: offsets of -1 and 1 give a range from a day ago
        // to a day ahead, which contains now.
        m.setBegin(new Date(System.currentTimeMillis() + fromDays * DAY));
        m.setEnd(new Date(System.currentTimeMillis() + toDays * DAY));
        return m;
    }

    @Test
    void todaysCampaignPlaysOnlyTracksWhoseFilesExist(@TempDir Path home) throws Exception {
        if (System.getProperty("app.home") == null) {
            System.setProperty("app.home", home.toString());
        }
        // A relative TRACKS_DIR resolves against the working directory.
        File tracks = new File(ManagerPL.TRACKS_DIR);
        boolean made = tracks.mkdirs();
        File present = new File(tracks, "jobs-test-a.mp4");
        Files.write(present.toPath(), new byte[] {1});
        try {
            Movie expired = movie(2, null, "jobs-test-b.mp4", -10, -5);
            Movie today = movie(1, 7, "jobs-test-a.mp4", -1, 1);
            Movie missing = movie(3, 8, "jobs-test-c.mp4", -1, 1);
            // missing gets exactly today's dates, so both movies fall into one campaign instead of
            // two.
            missing.setBegin(today.getBegin());
            missing.setEnd(today.getEnd());
            Movie[] movies = {expired, today, missing};

            ArrayList<PlayList> pls = PlaylistBuilder.createPlaylists(movies, null);
            assertEquals(3, pls.size(), "two campaigns and the default");
            assertTrue(pls.get(pls.size() - 1).isDefault());
            PlaylistBuilder.fillPlaylists(pls, movies, null);

            PlayList active = PlaylistBuilder.getActivePlaylist(pls);
            assertFalse(active.isDefault());
            assertEquals(today.getBegin(), active.getStartDate());
            // today and missing both count as tracks, although only one of their files exists.
            assertEquals(2, active.getTrackCount());
            // All four draws give id 1, so rotating over the two tracks never returns the one
            // without a file.
            for (int i = 0; i < 4; i++) {
                assertEquals(1, PlaylistBuilder.getPlayableTrack(active).getId(), "the track without a file is skipped");
            }

            assertEquals(1, PlaylistBuilder.buildServicePlaylist(7, active, null).getTrackCount());
            assertNull(PlaylistBuilder.buildServicePlaylist(8, active, null), "its only track has no file");
        } finally {
            present.delete();
            if (made) {
                tracks.delete();
            }
        }
    }

    @Test
    void campaignsWithoutAStartDoNotOverlap() {
        Movie longer = movie(1, null, "jobs-test-a.mp4", 0, 10);
        Movie shorter = movie(2, null, "jobs-test-b.mp4", 0, 5);
        // Both begin dates are cleared, so the 0 passed to movie() only set a date that is then
        // dropped.
        longer.setBegin(null);
        shorter.setBegin(null);

        ArrayList<PlayList> pls = PlaylistBuilder.createPlaylists(new Movie[] {longer, shorter}, null);
        assertEquals(3, pls.size(), "two dated playlists and the default");
        assertNull(pls.get(0).getStartDate());
        // The first playlist has no start and ends with the shorter movie, and the second ends
        // with the longer one: 5 days, then 10.
        assertEquals(shorter.getEnd(), pls.get(0).getEndDate(), "both run until the shorter one ends");
        assertEquals(longer.getEnd(), pls.get(1).getEndDate(), "then the longer one alone");
    }
}
