package ru.torteza.app.html;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.app.AppServices;
import ru.torteza.io.Pty;

/**
 * The HTML variant's start hands the Z report close thread (built for a LeokasKkm register, here on
 * a pty) to AppServices, where ZReportProcessor reads it. The start runs in a JVM of its own, since
 * it keeps the stop port and its threads.
 */
class HtmlMainTest {

    /** The other JVM: the start as HtmlMain runs it, then what AppServices holds. */
    public static void main(String[] args) {
        HtmlMain.main(new String[0]);
        System.out.println("close thread: " + (AppServices.getReportCloseThread() != null));
        System.exit(0);
    }

    @Test
    void theStartHandsTheCloseThreadToAppServices(@TempDir Path home) throws Exception {
        Assumptions.assumeTrue(Pty.nativePortsBuilt(), "the commlogic stand-in is not built");
        // the start reads the screen size: the display of the environment, else one of xvfb-run's
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null || new File("/usr/bin/xvfb-run").exists(), "no display");
        int stopPort;
        try (ServerSocket s = new ServerSocket(0)) {
            stopPort = s.getLocalPort();
        }
        try (Pty kkm = new Pty()) {
            Files.createDirectory(home.resolve("jni"));
            Files.writeString(home.resolve("configuration.xml"), "<configuration><server connector='local'>"
                    + "<connector name='local' type='Test'/></server><print-system type='FiscalPrinter'>"
                    + "<fiscal-printer driver='LeokasKkm' port='" + kkm.name() + "'/></print-system><cashin-system>"
                    + "<cash-acceptor driver='ValidatorStub' port='/dev/ttyS1'/></cashin-system></configuration>");
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), "-Dapp.home=" + home, "-Dterminal.dir=" + home,
                    "-Dapp.port=" + stopPort, "-Djava.library.path=target/native", HtmlMainTest.class.getName()));
            if (System.getenv("DISPLAY") == null) {
                command.addAll(0, List.of("xvfb-run", "-a"));
            }
            File out = home.resolve("out.log").toFile();
            Process start = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
            if (!start.waitFor(60, TimeUnit.SECONDS)) {
                start.destroyForcibly();
            }
            String log = Files.readString(out.toPath());
            assertTrue(log.contains("close thread: true"), log);
        }
    }
}
