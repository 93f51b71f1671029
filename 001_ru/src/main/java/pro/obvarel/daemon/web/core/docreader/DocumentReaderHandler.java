/*
 * Starts document recognition on a scanner over HTTP and reports the outcome asynchronously. The
 * request body supplies the document type and timeout, and the call answers ACCEPTED once the task
 * is handed to the scanner. On a result, the page and face images are written as JPEG files under
 * a fixed temporary folder. A success event then carries the document, the fields and the file
 * paths, while a scanner error produces an error event with no payload.
 */
package pro.obvarel.daemon.web.core.docreader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.web.WebHandler;
import pro.obvarel.daemon.webserver.HttpRequest;
import pro.obvarel.daemon.webserver.RequestContext;
import pro.obvarel.daemon.webserver.Route;
import pro.obvarel.daemon.webserver.ServerEvent;
import pro.obvarel.daemon.webserver.handler.HandlerException;
import pro.obvarel.daemon.webserver.handler.HandlerResponse;

import ru.torteza.daemon.error.ErrorReporter;
import ru.torteza.hardware.scanner.DocScannerListener;
import ru.torteza.hardware.scanner.DocScannerTask;
import ru.torteza.hardware.scanner.ScanResult;
import ru.torteza.hardware.scanner.TortezaDocScanner;

public class DocumentReaderHandler extends WebHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentReaderHandler.class.getName());

    private final TortezaDocScanner scanner;

    public DocumentReaderHandler(RequestContext context, TortezaDocScanner scanner) {
        super(context);
        if (scanner == null) throw new IllegalArgumentException("TortezaDocScanner is null");
        this.scanner = scanner;
    }

    @Override
    public String getPath() {
        // No fixed path is returned; handle matches the request path itself.
        return null;
    }

    @Override
    public HandlerResponse handle(HttpRequest request, String body) throws HandlerException {
        try {
            LOG.info("{}",
                    "------------------------------------------------------------------------------------");

            if ("/obvarel/local/reader/recognize".equals(request.getPath())) {
                LOG.info("Try to recognize passport");
                final RecognizeRequest json = jsonMapper.fromJson(body, RecognizeRequest.class);
                LOG.info("Request: {}", json);
                scanner.scan(new DocScannerTask(json.getDocumentType(), json.getTimeout(), new ScanListener()));
                return HandlerResponse.ACCEPTED;
            }
            return HandlerResponse.UNHANDLED;
        } catch (Throwable e) {
            throw new HandlerException(e);
        }
    }

    /**
     * Every result reuses the same two file names, so a new scan overwrites the images of the
     * previous one.
     */
    private class ScanListener implements DocScannerListener {
        @Override
        public void onResult(ScanResult result) {
            LOG.info("Recognize result: {}", result);

            File pageFile = ru.torteza.daemon.util.FileUtils.getFile("data/doc-reader-tmp/", "page.jpg");
            // If the image is missing or cannot be written, the path is reported as null rather
            // than pointing at a stale or absent file.
            if (!saveImage(pageFile, result.getPageImage())) pageFile = null;

            File faceFile = ru.torteza.daemon.util.FileUtils.getFile("data/doc-reader-tmp/", "face.jpg");
            if (!saveImage(faceFile, result.getFaceImage())) faceFile = null;

            context.sendEvent(new ServerEvent(new Route("/obvarel/local/reader/recognize/success"),
                    new RecognizeResult(result.getDocument(), result.getFields(), pageFile == null ? null : pageFile.getAbsolutePath(), faceFile == null ? null : faceFile.getAbsolutePath())));
        }

        @Override
        public void onError() {
            LOG.info("Recognize error");
            context.sendEvent(new ServerEvent(new Route("/obvarel/local/reader/recognize/error"), null));
        }

    }

    /**
     * Deletes the file first, so a skipped or failed write leaves no old image behind. Returns
     * true only when the image was written; write errors are logged and reported, not thrown.
     */
    private static boolean saveImage(File file, BufferedImage image) {
        file.delete();
        if (image != null) {
            LOG.info("Try to store image to: {}", file);
            try {
                ImageIO.write(image, "jpg", file);
                return true;
            } catch (IOException e) {
                LOG.error("Error on save image", e);
                ErrorReporter.report(e);
                return false;
            }
        } else {
            LOG.info("Image is null, skip");
            return false;
        }
    }

}
