/*
 * Saves two cards with a selected index of 1 to an XML file in a temporary folder through
 * TrackReader.saveToXML, then reads back the card list, their track strings and the selection.
 */
package ru.torteza.hardware.crd.stub.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackReaderTest {

    @Test
    void savedCardsAndSelectionReadBack(@TempDir Path dir) {
        String file = dir.resolve("tracks.xml").toString();
        TrackReader.saveToXML(file, Arrays.asList(
                new CardInfo("visa", "%B4111^A^25?", "4111=25", ""),
                new CardInfo("mir", "", "2200=30", "")), 1);

        List<CardInfo> cards = TrackReader.readXML(file);
        assertEquals(2, cards.size());
        assertEquals("%B4111^A^25?", cards.get(0).getTrack1());
        assertEquals("2200=30", cards.get(1).getTrack2());
        // The selection is stored beside the cards and read back on its own, so the 1 passed to
        // saveToXML returns here.
        assertEquals(1, TrackReader.readXMLSelected(file));
    }

    @Test
    void missingFileGivesNoCardsAndNoSelection(@TempDir Path dir) {
        String file = dir.resolve("none.xml").toString();
        assertTrue(TrackReader.readXML(file).isEmpty());
        // A path with no file gives an empty list for the cards and -1 for the selection.
        assertEquals(-1, TrackReader.readXMLSelected(file));
    }
}
