/*
 * Polls in.xml every 50 ms until it holds a complete request, then answers it through a session
 * that must run in this order: start, callback (card read), user action (top-up limits), user
 * action carrying AvailableAmount, callback (balance written), user action (stop). A Cancel button
 * stops the session in any state. A sum below amount.min also returns the session to idle, and any
 * request out of order gets an error answer without changing state. Each answer is written to
 * out.tmp and then moved onto out.xml atomically, so the kiosk never reads half a reply.
 */
package mppk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the transport card program (MPPK), which is not here. It answers the kiosk's
 * request files as the transport module writes them: each request in PathToXmlFiles/in.xml of the
 * MPPK folder is read and deleted, its answer goes to out.xml. The card lying on the reader is the
 * one of card.properties in the MPPK folder (card.type, card.series, card.number, card.balance;
 * amount.min, amount.max, optional amount.step for the top-up screen): a read answers its numbers
 * and balance, a top-up adds the sum to card.balance and writes the file back.
 * Start: mppk.CardProgram MPPK-FOLDER (default: the working folder).
 */
public final class CardProgram {

    private final File folder;
    private final File settings;
    private final Properties card = new Properties();
    /** Where the session stands: idle, read (card awaited), info, pay, write (card awaited), done. */
    private String state = "idle";
    private BigDecimal sum;

    public CardProgram(File folder) {
        this.folder = folder;
        this.settings = new File(folder, "card.properties");
    }

    public static void main(String[] args) throws Exception {
        new CardProgram(new File(args.length > 0 ? args[0] : ".")).run();
    }

    /** Answers request files until the thread is interrupted. */
    public void run() throws IOException, InterruptedException {
        File in = new File(folder, "PathToXmlFiles/in.xml");
        while (!Thread.currentThread().isInterrupted()) {
            String request = in.canRead() && in.length() > 0 ? new String(Files.readAllBytes(in.toPath()), StandardCharsets.UTF_8) : "";
            if (!request.trim().endsWith("</REQUEST>")) {
                Thread.sleep(50);
                continue;
            }
            in.delete();
            String answer = "<RESPONSE RequestID=\"" + attr(request, "RequestID") + "\">" + answer(request) + "</RESPONSE>";
            System.out.println(request.trim() + "\n  -> " + answer);
            File tmp = new File(folder, "out.tmp");
            Files.write(tmp.toPath(), answer.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(folder, "PathToXmlFiles/out.xml").toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
    }

    final String answer(String request) throws IOException {
        String action = attr(request, "ReqAction");
        String button = attr(request, "ButtonAction");
        if ("Start_of_card_service".equals(action)) {
            load();
            state = "read";
            return "<DETAIL RespStatus=\"Success\"/>";
        }
        if ("CallBack request".equals(action) && "read".equals(state)) {
            state = "info";
            return "<DETAIL RespStatus=\"Success\"><DISPLAY DisplayFrameId=\"2\">" + cardData() + "</DISPLAY></DETAIL>";
        }
        if ("CallBack request".equals(action) && "write".equals(state)) {
            card.setProperty("card.balance", balance().add(sum).setScale(2).toPlainString());
            try (OutputStream out = new FileOutputStream(settings)) {
                card.store(out, "card on the reader");
            }
            state = "done";
            return "<DETAIL RespStatus=\"Success\"><DISPLAY DisplayFrameId=\"5\">" + cardData()
                    + "<AMOUNT_PARAMETER Type=\"AddedAmount\" Name=\"Внесено\" Value=\"" + sum.setScale(2).toPlainString() + "\"/>"
                    + "</DISPLAY></DETAIL>";
        }
        if ("User action".equals(action) && "Cancel".equals(button)
                || "User action".equals(action) && "done".equals(state)) {
            state = "idle";
            return "<DETAIL RespAction=\"Stop_of_card_service\"/>";
        }
        if ("User action".equals(action) && "info".equals(state)) {
            state = "pay";
            return "<DETAIL RespStatus=\"Success\"><DISPLAY DisplayFrameId=\"3\">"
                    + amount("MinAmount", card.getProperty("amount.min", "0.00"))
                    + amount("MaxAmount", card.getProperty("amount.max", "0.00"))
                    + (card.getProperty("amount.step") != null ? amount("StepAmount", card.getProperty("amount.step")) : "")
                    + "</DISPLAY></DETAIL>";
        }
        if ("User action".equals(action) && "pay".equals(state) && request.contains("AvailableAmount")) {
            sum = new BigDecimal(attr(request.substring(request.indexOf("AvailableAmount")), "Value"));
            if (sum.compareTo(new BigDecimal(card.getProperty("amount.min", "0"))) < 0) {
                state = "idle";
                return "<DETAIL RespStatus=\"Error\"/>";
            }
            state = "write";
            return "<DETAIL RespAction=\"CallBack request\"><DISPLAY DisplayFrameId=\"4\"/></DETAIL>";
        }
        return "<DETAIL RespStatus=\"Error\"><ERROR_CODE>0x01</ERROR_CODE><ERROR_TEXT>Unexpected request.</ERROR_TEXT></DETAIL>";
    }

    private void load() throws IOException {
        try (InputStream in = new FileInputStream(settings)) {
            card.clear();
            card.load(in);
        }
    }

    private BigDecimal balance() {
        return new BigDecimal(card.getProperty("card.balance", "0"));
    }

    private String cardData() {
        return "<TRANSPORT_CARD_TYPE Full_String_Value=\"" + card.getProperty("card.type", "") + "\" Code_String_Value=\""
                + card.getProperty("card.series", "") + "\"/>"
                + "<NUMERIC_PARAMETER Type=\"Series\" Name=\"Серия\" Value=\"" + card.getProperty("card.series", "") + "\"/>"
                + "<NUMERIC_PARAMETER Type=\"Systematic\" Name=\"Номер\" Value=\"" + card.getProperty("card.number", "") + "\"/>"
                + amount("Balance", balance().setScale(2).toPlainString());
    }

    private static String amount(String type, String value) {
        return "<AMOUNT_PARAMETER Type=\"" + type + "\" Name=\"" + type + "\" Value=\"" + value + "\"/>";
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
