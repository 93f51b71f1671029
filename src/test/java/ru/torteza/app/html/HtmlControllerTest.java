package ru.torteza.app.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.lang.reflect.Proxy;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.html.connector.model.BrowserInfo;
import ru.torteza.app.html.connector.websocket.WebSocketServer;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.print.queue.ReportRequest;

class HtmlControllerTest {
    // The answers are logged by the reporter (no client is connected to the server).
    private final StringWriter answers = new StringWriter();
    private final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), answers);
    private final Logger gui = Logger.getLogger("gui");
    private Level level;

    @BeforeEach
    void readAnswers() {
        level = gui.getLevel();
        gui.addAppender(appender);
        gui.setLevel(Level.DEBUG);
    }

    @AfterEach
    void stopReading() {
        gui.removeAppender(appender);
        gui.setLevel(level);
    }

    @Test
    void requestsFollowTheSessionStateTable() {
        HtmlController controller = new HtmlController(null, WebSocketServer.getInstance(), null);
        controller.showScreen(7);
        assertFalse(answers.toString().contains("\"idService\":7"), "begin was served before load");
        assertEquals(1, controller.getStatus(0), "cancel was served before load");

        controller.sendBrowserInfo(new BrowserInfo());
        assertTrue(answers.toString().contains("\"connectorstate\":\"load\""), answers.toString());
        controller.showScreen(7);
        assertTrue(answers.toString().contains("\"idService\":7"), answers.toString());
        assertEquals(0, controller.getStatus(0));
    }

    @Test
    void theReportStepOfAStackOutPrintsTheZReportAndAnswersItsResult() {
        ReportRequest[] printed = {null};
        PrintQueue queue = (PrintQueue) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PrintQueue.class}, (proxy, method, args) -> {
                    if (method.getName().equals("enqueueReport")) {
                        printed[0] = (ReportRequest) args[0];
                        printed[0].getListener().onResult(new ReportResult(0, false, "ok"));
                    }
                    return null;
                });
        AppContext context = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppContext.class},
                (proxy, method, args) -> method.getName().equals("getPrinterQueue") ? queue : null);

        new HtmlController(context, WebSocketServer.getInstance(), null).showProgress(3);
        assertEquals(KkmOperation.FormReportZ, printed[0].getOperation());
        assertTrue(answers.toString().contains("\"from\":\"stackoutcompletion\""), answers.toString());
        assertTrue(answers.toString().contains("\"result\":0"), answers.toString());
    }
}
