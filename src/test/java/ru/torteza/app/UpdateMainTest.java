/*
 * Runs UpdateMain in a child JVM against a temporary home and inspects what it leaves there. The
 * three cases are a complete staged update, a home without list.xml, and a removal rule that
 * cannot succeed. The run helper passes the home as a system property and reuses this JVM's class
 * path, so the child sees the same compiled classes. The exit code it returns is the first thing
 * each test checks.
 */
package ru.torteza.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's update step, run as the launcher runs it (its own JVM, the home given by app.home):
 * the staged folder is copied over the home and emptied, list.xml and the rules go back into it, the
 * rules remove their files and the flags are set.
 */
class UpdateMainTest {

    private static int run(String main, Path home) throws Exception {
        // The java launcher of the running runtime, so the child uses the same Java as the tests.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // inheritIO sends the child's output straight to the test console, so no unread pipe can
        // stall it; waitFor then returns its exit code.
        Process p = new ProcessBuilder(java, "-Dapp.home=" + home, "-cp", System.getProperty("java.class.path"), main)
                .inheritIO().start();
        return p.waitFor();
    }

    private static void write(Path file, String text) throws Exception {
        // Missing parent folders are created first, so nested paths such as update/lib/app.jar can
        // be written in one call.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void stagedUpdateIsCopiedOverTheHomeAndTheRulesApplied(@TempDir Path tmp) throws Exception {
        Path home = tmp.resolve("home");
        write(home.resolve("update/lib/app.jar"), "new");
        write(home.resolve("update/gone.txt"), "staged");
        write(home.resolve("lib/app.jar"), "old");
        write(home.resolve("old.txt"), "old");
        write(home.resolve("list.xml"), "<list/>");
        // rm and rmu each name a file the run must remove from the home, while mv a b names files
        // that do not exist; the exit code must still be 0.
        write(home.resolve("maintenance.rules"), "rm old.txt\nrmu gone.txt\nmv a b\n");
        // An empty marker that the run must delete.
        write(home.resolve("updated.ready"), "");
        Files.createDirectories(home.resolve("data"));

        assertEquals(0, run("ru.torteza.app.UpdateMain", home));

        assertEquals("new", new String(Files.readAllBytes(home.resolve("lib/app.jar")), StandardCharsets.UTF_8));
        assertFalse(Files.exists(home.resolve("old.txt")));
        assertFalse(Files.exists(home.resolve("gone.txt")));
        assertFalse(Files.exists(home.resolve("updated.ready")));
        assertFalse(Files.exists(home.resolve("list.xml")));
        // After the copy the update folder is emptied and list.xml and maintenance.rules are put
        // back into it, so these are the only names left. File.list returns names in no set order,
        // hence the sort.
        String[] left = home.resolve("update").toFile().list();
        java.util.Arrays.sort(left);
        assertEquals("[list.xml, maintenance.rules]", java.util.Arrays.toString(left));
        assertTrue(Files.exists(home.resolve("data/_flag_sftupdate_exec")));
        assertFalse(Files.exists(home.resolve("data/_update_exception")));
    }

    @Test
    void missingListIsSavedAsTheUpdateException(@TempDir Path tmp) throws Exception {
        Path home = tmp.resolve("home");
        // Without list.xml the staged file is still copied, but the failure is saved as
        // data/_update_exception, no exec flag is set and the exit code stays 0.
        write(home.resolve("update/a.txt"), "new");
        Files.createDirectories(home.resolve("data"));

        assertEquals(0, run("ru.torteza.app.UpdateMain", home));

        assertTrue(new File(home.toFile(), "a.txt").exists());
        assertTrue(Files.exists(home.resolve("data/_update_exception")));
        assertFalse(Files.exists(home.resolve("data/_flag_sftupdate_exec")));
    }

    @Test
    void ruleThatCannotRemoveItsFileEndsWithCodeOne(@TempDir Path tmp) throws Exception {
        Path home = tmp.resolve("home");
        write(home.resolve("update/a.txt"), "new");
        write(home.resolve("list.xml"), "<list/>");
        // busy is a folder holding a file; the rm rule on it must make the run end with code 1,
        // yet the exec flag is still set.
        write(home.resolve("maintenance.rules"), "rm busy\n");
        write(home.resolve("busy/held.txt"), "");
        Files.createDirectories(home.resolve("data"));

        assertEquals(1, run("ru.torteza.app.UpdateMain", home));

        assertTrue(Files.exists(home.resolve("data/_flag_sftupdate_exec")));
    }
}
