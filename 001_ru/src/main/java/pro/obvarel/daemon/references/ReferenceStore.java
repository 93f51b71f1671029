package pro.obvarel.daemon.references;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.FileOutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.json.JsonMapper;
import pro.obvarel.json.JsonSyntaxException;
import pro.obvarel.json.JsonUtils;
import pro.obvarel.listener.LightUpdateListener;
import pro.obvarel.model.reference.ReferencesDto;

/**
 * The point's reference data from the server, kept in a JSON file so that the daemon starts with
 * the last copy. Without a file the references are empty (every part null).
 */
public class ReferenceStore {

    private static final Logger log = LoggerFactory.getLogger(ReferenceStore.class);

    private final File file;
    private final JsonMapper jsonMapper = JsonUtils.createMapper(true);
    private final List<LightUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ReferencesDto references;

    public ReferenceStore(File file) throws IOException {
        this.file = file;
        try {
            references = jsonMapper.fromJson(file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "{}", ReferencesDto.class);
        } catch (JsonSyntaxException e) {
            throw new IOException("Broken references file " + file, e);
        }
    }

    public ReferencesDto getReferences() {
        return references;
    }

    public void addListener(LightUpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * Keeps new references, writes them to the file and tells the listeners.
     */
    public void update(ReferencesDto newReferences) throws IOException {
        if (newReferences == null) throw new IllegalArgumentException("References is null");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(jsonMapper.toJson(newReferences));
        }
        references = newReferences;
        log.info("References updated, version {}", newReferences.getVersion());
        for (LightUpdateListener listener : listeners) listener.onReferencesUpdated(newReferences);
    }
}
