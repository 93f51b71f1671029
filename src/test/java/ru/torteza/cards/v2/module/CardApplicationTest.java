package ru.torteza.cards.v2.module;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A card-config.xml that names only a card reader (no PIN pad, connector or module section) gives a
 * card-reader-only card application with its manager.
 */
class CardApplicationTest {

    @Test
    void cardReaderOnlyConfigBuildsTheManager(@TempDir Path home) throws Exception {
        Files.writeString(home.resolve("card-config.xml"),
                "<root><hardware><cardreader driver='stub' port='/dev/ttyS3:9600,8,1,None'/></hardware></root>");

        CardApplication app = new CardApplication(home.toString(), (type, message) -> { });

        assertTrue(app.isCardReaderOnly());
        assertNotNull(app.getCardReader());
        assertNotNull(app.getManager());
    }
}
