/*
 * Resolves a symbolic link to its tty device name under /dev. Paths that are not links, cannot be
 * read or name no tty give null.
 */
package ru.torteza.hardware.port;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TtyPortResolver implements PortResolver {

    @Override
    public final String resolve(String path) {
        try {
            Matcher mt;
            Path sp = Paths.get(path);
            // find takes the target from the first "tty" to its end, so a link to ../../ttyUSB0
            // yields /dev/ttyUSB0.
            if (!(mt = Pattern.compile("tty.*").matcher(Files.readSymbolicLink(sp).toString())).find()) {
                return null;
            }
            return "/dev/" + mt.group();
        } catch (IOException | UnsupportedOperationException e) {
            return null;
        }
    }

}
