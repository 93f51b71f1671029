package pro.obvarel.storage.operations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.json.JsonMapper;
import pro.obvarel.json.JsonSyntaxException;
import pro.obvarel.json.JsonUtils;
import pro.obvarel.storage.StorageItem;
import pro.obvarel.storage.StorageResult;

/**
 * Each item is stored as one UTF-8 JSON file; getFormat reports the format name "json".
 */
public class JsonStorage extends AbstractStorage {
    /**
     * The logger uses a fixed name rather than this class, so log configuration must refer to that
     * name.
     */
    private final static Logger logger =
            LoggerFactory.getLogger("pro.obvarel.storage.impl.JsonStorage");
    private final JsonMapper jsonMapper = JsonUtils.createMapper(true);

    public JsonStorage(File storagePath) {
        super(storagePath);
        init();
    }

    @Override
    protected StorageResult save(StorageItem storageItem, StorageFile storageFile) {
        logger.info("Save: {}",storageItem);
        logger.info("to: {}",storageFile.getFile().getAbsolutePath());
        // An existing file is overwritten. An IOException is logged and rethrown as an
        // UncheckedIOException, so the caller is told that the write failed.
        try (OutputStreamWriter fileWriter = new OutputStreamWriter(
                new FileOutputStream(storageFile.getFile()), StandardCharsets.UTF_8)) {
            fileWriter.write(jsonMapper.toJson(storageItem));
        } catch (IOException e) {
            logger.error("Error on save file", e);
            throw new UncheckedIOException(e);
        }

        return null;
    }

    @Override
    protected <T extends StorageItem> StorageItem load(File storageFile, Class<T> itemClass) throws IOException {
        try {
            final String storageItemJson = readFile(storageFile);
            return jsonMapper.fromJson(storageItemJson, itemClass);
        } catch (JsonSyntaxException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected String getFormat() {
        return "json";
    }

    /**
     * Uses UTF-8 to match the charset used by save.
     */
    public static String readFile(File file) throws IOException {
        return readFile(file, StandardCharsets.UTF_8);
    }

    /**
     * Read the content of the given file
     *
     * @param path   file path
     * @param encode encoding
     * @return file content
     * @throws java.io.IOException
     */
    public static String readFile(File path, Charset encode)
            throws IOException {
        return readStream(new FileInputStream(path), encode);
    }

    /**
     * Read the text from the given InputStream
     *
     * @param stream source stream, closed after reading
     * @param encode encoding
     * @return text content, each line terminated with '\n'
     * @throws IOException
     */
    public static String readStream(InputStream stream, Charset encode)
            throws IOException {
        // Closing the reader also closes the stream. Line endings become '\n', including after the
        // last line: "a\r\nb" reads as "a\nb\n". An empty file gives "".
        try (BufferedReader in = new BufferedReader(new InputStreamReader(stream,
                encode))) {
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                result.append(line).append('\n');
            }
            return result.toString();
        }
    }
}
