package ru.torteza.ecard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The e-card harness as its start joins it (a transport module over the card program's folder with
 * the harness as listener), against a card program that answers each request file: the session
 * opens, the harness is asked for the card, and the card wait ends the session with an error.
 */
class TestClassTest {

    @Test
    void harnessAnswersTheCardProgramUntilTheSessionEnds(@TempDir Path mppk) throws Exception {
        Path xml = Files.createDirectories(mppk.resolve("PathToXmlFiles"));
        Thread cardProgram = new Thread(() -> {
            try {
                for (int i = 0; i < 2; i++) {
                    Path in = xml.resolve("in.xml");
                    while (!Files.exists(in) || Files.size(in) == 0) Thread.sleep(20);
                    Thread.sleep(50);
                    String request = new String(Files.readAllBytes(in), StandardCharsets.UTF_8);
                    Files.delete(in);
                    String id = request.replaceAll("(?s).*RequestID=\"([^\"]*)\".*", "$1");
                    String detail = request.contains("Start_of_card_service") ? "<DETAIL RespStatus=\"Success\"/>"
                            : "<DETAIL RespAction=\"Stop_of_card_service\"/>";
                    Path tmp = Files.write(mppk.resolve("out.tmp"), ("<RESPONSE RequestID=\"" + id + "\">" + detail
                            + "</RESPONSE>").getBytes(StandardCharsets.UTF_8));
                    Files.move(tmp, xml.resolve("out.xml"), StandardCopyOption.ATOMIC_MOVE);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        cardProgram.setDaemon(true);
        cardProgram.start();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            new TransportModule(mppk.toString() + "/", Logger.getLogger("ecard")).start(new TestClass());
            for (int i = 0; i < 300 && !buf.toString("UTF-8").contains("Message="); i++) Thread.sleep(20);
        } finally {
            System.setOut(out);
        }
        String text = buf.toString("UTF-8");
        assertTrue(text.contains("Kartu please!"), text);
        assertTrue(text.contains("Error:\n Code=0\nMessage=Истекло время ожидания карты"), text);
    }
}
