/*
 * Builds a File for a named logo in templates/logo under the application home.
 */
package ru.torteza.hardware.device.print.pos;

import java.io.File;

import ru.torteza.system.util.PathUtils;

public final class LogoFileLocator {
    public static File logoFile(String name) {
        return new File(PathUtils.getAppHome() + "/templates/logo/", name);
    }
}
