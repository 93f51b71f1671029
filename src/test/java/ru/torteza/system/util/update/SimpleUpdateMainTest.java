/*
 * Runs SimpleUpdateMain in a separate JVM with app.home set to a stage folder inside a temporary
 * directory. It expects exit code 0 and lib/app.jar in the parent to hold the stage's "v2" in
 * place of "v1".
 */
package ru.torteza.system.util.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The self-copy update, run from a staged copy of the home: the copy is laid over its parent.
 */
class SimpleUpdateMainTest {

    /**
     * Uses the test JVM's own java binary and class path, passes the home as a system property,
     * and shows the child's output in the test log; returns the exit code once the child ends.
     */
    private static int run(Path home) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        return new ProcessBuilder(java, "-Dapp.home=" + home, "-cp", System.getProperty("java.class.path"),
                SimpleUpdateMain.class.getName()).inheritIO().start().waitFor();
    }

    @Test
    void stagedHomeIsCopiedIntoItsParent(@TempDir Path tmp) throws Exception {
        Path stage = tmp.resolve("stage");
        Files.createDirectories(stage.resolve("lib"));
        Files.createDirectories(tmp.resolve("lib"));
        Files.write(stage.resolve("lib/app.jar"), "v2".getBytes(StandardCharsets.UTF_8));
        Files.write(tmp.resolve("lib/app.jar"), "v1".getBytes(StandardCharsets.UTF_8));

        assertEquals(0, run(stage));

        assertEquals("v2", new String(Files.readAllBytes(tmp.resolve("lib/app.jar")), StandardCharsets.UTF_8));
    }
}
