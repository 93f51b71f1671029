package pro.obvarel.storage.operations;

import java.io.File;

/**
 * The file that holds one stored item.
 */
public class StorageFile {

    private final File file;

    public StorageFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
