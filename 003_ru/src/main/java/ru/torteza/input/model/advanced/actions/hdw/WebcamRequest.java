/*
 * Hardware script step for a webcam. Its task's _execute always throws HardwareException, which
 * HardwareAsyncTask.execute returns as the result, so onResult runs the "exception" action or
 * shows the error and cancels the script.
 */
package ru.torteza.input.model.advanced.actions.hdw;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.HardwareApi;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.input.model.util.FileUtils2;

public class WebcamRequest extends HardwareRequest {

    public final static long serialVersionUID = 0L;

    public WebcamRequest(String function, List<String> params, ActionMap actionMap) {
        super(function, params, actionMap);
    }

    @Override
    protected AsyncTask _getAsyncTask(ActionContext context, Map<String, String> params) {
        // Each execute call builds a fresh parameter map, so every task created here gets its own
        // map.
        return new RequestTask(context, function, params, actionMap);
    }

    /**
     * This is a non-static inner class, so each task keeps a reference to the request that created
     * it.
     */
    private class RequestTask extends HardwareAsyncTask {

        private static final long serialVersionUID = 1L;

        public RequestTask(ActionContext context, String function, Map<String, String> params, ActionMap actionMap) {
            super(context, function, params, actionMap);
        }

        @Override
        public Response<Data> _execute(HardwareApi hardwareApi) throws HardwareException {
            throw new HardwareException("Webcam handler is null");
        }

        @SuppressWarnings("unused")
        private void saveToFile(BufferedImage photo, String filePath) throws IOException {
            FileOutputStream fos = null;
            try {
                File file = FileUtils2.ensureFile(filePath);
                fos = new FileOutputStream(file);
                ImageIO.write(photo, filePath.endsWith(".png") ? "png" : "jpeg", fos);
            } finally {
                FileUtils2.closeQuietly(fos);
            }
        }
    }
}
