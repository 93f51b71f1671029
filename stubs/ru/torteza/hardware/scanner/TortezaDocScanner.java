package ru.torteza.hardware.scanner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the document (passport) scanner and its recognition module, which are not here.
 * What is placed on the scanner is the content of a folder named in its settings: the document's
 * data as the device reads it (document.properties, UTF-8: "document" names the document, every
 * other key is one of its fields) and its images (page.jpg or page.png, face.jpg or face.png). A
 * scan takes the tasks one after another on its own thread, looks at the folder until the
 * task's timeout (s) for a document and reports it; with no document there it ends with an error.
 */
public class TortezaDocScanner {

    private static final String DATA = "document.properties";

    private final File folder;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "doc-scanner");
        t.setDaemon(true);
        return t;
    });

    public TortezaDocScanner(File folder) {
        this.folder = folder;
    }

    public void scan(DocScannerTask task) {
        worker.execute(() -> {
            long end = System.currentTimeMillis() + task.getTimeout() * 1000L;
            try {
                while (!new File(folder, DATA).isFile()) {
                    if (System.currentTimeMillis() >= end) {
                        task.getListener().onError();
                        return;
                    }
                    Thread.sleep(200);
                }
                task.getListener().onResult(read());
            } catch (IOException e) {
                task.getListener().onError();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    private ScanResult read() throws IOException {
        Properties data = new Properties();
        try (InputStream in = Files.newInputStream(new File(folder, DATA).toPath())) {
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String key : data.stringPropertyNames()) {
            if (!"document".equals(key)) fields.put(key, data.getProperty(key));
        }
        return new ScanResult(data.getProperty("document"), fields, image("page"), image("face"));
    }

    private BufferedImage image(String name) throws IOException {
        for (String type : new String[] {"jpg", "png"}) {
            File file = new File(folder, name + "." + type);
            if (file.isFile()) return ImageIO.read(file);
        }
        return null;
    }
}
