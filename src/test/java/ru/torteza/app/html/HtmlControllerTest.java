package ru.torteza.app.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import ru.torteza.app.html.connector.model.BrowserInfo;
import ru.torteza.app.html.connector.websocket.WebSocketServer;

class HtmlControllerTest {

    @Test
    void requestsFollowTheSessionStateTable() {
        // The answers are logged by the reporter (no client is connected to the server).
        StringWriter answers = new StringWriter();
        Logger gui = Logger.getLogger("gui");
        Level level = gui.getLevel();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), answers);
        gui.addAppender(appender);
        gui.setLevel(Level.DEBUG);
        try {
            HtmlController controller = new HtmlController(null, WebSocketServer.getInstance(), null);
            controller.showScreen(7);
            assertFalse(answers.toString().contains("\"idService\":7"), "begin was served before load");
            assertEquals(1, controller.getStatus(0), "cancel was served before load");

            controller.sendBrowserInfo(new BrowserInfo());
            assertTrue(answers.toString().contains("\"connectorstate\":\"load\""), answers.toString());
            controller.showScreen(7);
            assertTrue(answers.toString().contains("\"idService\":7"), answers.toString());
            assertEquals(0, controller.getStatus(0));
        } finally {
            gui.removeAppender(appender);
            gui.setLevel(level);
        }
    }
}
