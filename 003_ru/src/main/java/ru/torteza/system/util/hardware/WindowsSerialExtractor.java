/*
 * Gets the disk serial and processor name through native methods of the hwdlogic library, passing
 * the drive that holds the application home.
 */
package ru.torteza.system.util.hardware;

import ru.torteza.system.util.PathUtils;

public class WindowsSerialExtractor implements SerialExtractor {

    static {
        System.loadLibrary("hwdlogic");
    }

    @Override
    public final String getDiskSerial() {
        String appHome = PathUtils.getAppHome();
        // Keeps the text before the first colon, so "C:\app" gives "C"; with no colon, substring
        // throws StringIndexOutOfBoundsException.
        String root = appHome.substring(0, appHome.indexOf(":"));
        return getHddSerialNative(root);
    }

    @Override
    public final String getProcessorName() {
        return getProcessorNameNative();
    }

    private native String getHddSerialNative(String drive);

    private native String getProcessorNameNative();
}
