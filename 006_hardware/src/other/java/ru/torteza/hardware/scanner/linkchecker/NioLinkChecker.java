/*
 * Resolves a serial port path that is a symbolic link to the /dev path of the tty device its
 * target names, or null when it cannot.
 */
package ru.torteza.hardware.scanner.linkchecker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NioLinkChecker implements LinkChecker {
    @Override
    public String getLink(String port) {
        try {
            Path link = Paths.get(port);
            // Take the tty device name from the symlink target and map it under /dev
            Pattern pt = Pattern.compile("tty.*");
            Matcher mt = pt.matcher(Files.readSymbolicLink(link).toString());
            // The match runs from the first "tty" to the end of the target, so "../ttyUSB0" gives
            // "/dev/ttyUSB0".
            if (!mt.find())
                return null;
            return "/dev/"+mt.group();
        } catch (IOException|UnsupportedOperationException ex) {
            return null;
        }
    }
}
