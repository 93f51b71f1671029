package platform.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The environment risk check: off Windows there is no registry to read, so it prints empty factors.
 */
class TestRegistryTest {

    @Test
    void printsNoRiskFactorsOffWindows() {
        assumeTrue(!System.getProperty("os.name").toLowerCase().contains("windows"));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            TestRegistry.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().startsWith("RiskFactors{factors=0, services=[], suspiciousFiles=[], ports={}}"), buf.toString());
    }
}
