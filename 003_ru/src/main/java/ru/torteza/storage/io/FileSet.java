/*
 * Validates a base directory and a file name template, then derives the main, backup and lock file
 * names from that template.
 */
package ru.torteza.storage.io;

import java.text.MessageFormat;

public class FileSet {
    private final String baseDir;
    private final String nameTemplate;

    public FileSet(String baseDir, String nameTemplate) {
        if (baseDir == null || baseDir.isEmpty())
            throw new IllegalArgumentException("Base dir must be specify");
        if (nameTemplate == null || nameTemplate.isEmpty())
            throw new IllegalArgumentException("File name template must be specify");
        if (!nameTemplate.contains("{0}"))
            throw new IllegalArgumentException("File name template must be contain {0}");
        if (nameTemplate.contains("/") || nameTemplate.contains("\\"))
            throw new IllegalArgumentException("Template must be contain only name");

        this.baseDir = normalize(baseDir);
        this.nameTemplate = nameTemplate;
    }

    /**
     * Appends a slash, turns backslashes into slashes and collapses repeated slashes. So C:\data\
     * becomes C:/data/, and a plain data becomes data/.
     */
    private String normalize(String path) {
        String normalized = path + "/";
        return normalized.replace("\\", "/").replaceAll("/{2,}", "/");
    }

    public String getDir() {
        return baseDir;
    }

    /**
     * The {0} slot takes _main, _backup or nothing, so template db{0} yields db_main.storage,
     * db_backup.storage and db.lock.
     */
    public String getMainFile() {
        return MessageFormat.format(nameTemplate, "_main") + ".storage";
    }

    public String getBackupFile() {
        return MessageFormat.format(nameTemplate, "_backup") + ".storage";
    }

    public String getLockFile() {
        return MessageFormat.format(nameTemplate, "") + ".lock";
    }
}
