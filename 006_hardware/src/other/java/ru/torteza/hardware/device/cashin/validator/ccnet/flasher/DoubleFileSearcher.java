/*
 * Finds a firmware image as two files in one directory: <name>_<ext>.version, whose first line is
 * the offered version, and <name>.<ext>, the image. findFile returns the image only when
 * findVersion reports a version different from the current one passed in. Both methods log and
 * return null on any problem instead of throwing.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.Logger;

class DoubleFileSearcher implements FileSearcher
{

    private final String path;
    private final String name;
    private final String ext;
    private final Logger log;

    DoubleFileSearcher(String path, String name, String ext, Logger log)
    {
        this.path = path;
        this.name = name;
        this.ext = ext;
        this.log = log;
    }

    public File findFile(String after)
    {
        String version = findVersion(after);
        if(version != null)
        {
            Path fwPath = Paths.get(path, String.format("%s.%s", name, ext));
            // A missing, unreadable or non-regular image gives null even though a different
            // version was found.
            if(!Files.exists(fwPath)||!Files.isReadable(fwPath)||!Files.isRegularFile(fwPath))
            {
                log.warn("Can't open firmware file");
                return null;
            }
            return fwPath.toFile();
        }
        return null;
    }

    public String findVersion(String after)
    {
        try
        {
            Path versionPath = Paths.get(path, String.format("%s_%s.version", name, ext));
            if(!Files.exists(versionPath)||!Files.isReadable(versionPath)||!Files.isRegularFile(versionPath))
            {
                log.warn("Can't open version firmware file");
                return null;
            }
            // Only the first line is the version and it is compared exactly, so trailing spaces
            // make it differ.
            List<String> versionContent = Files.readAllLines(versionPath, Charset.forName("US-ASCII"));
            if(versionContent.isEmpty())
            {
                log.warn("Wrong version firmware file content");
                return null;
            }
            String version = versionContent.get(0);
            // An equal version means nothing to install, so null is returned after logging.
            if(!version.equals(after))
                return version;
            else
            {
                log.info("Found old firmware. target: " + version + ", current: " + after);
            }
        } catch(IOException e)
        {
            log.error("Failure on finding file", e);
        }
        return null;
    }
}
