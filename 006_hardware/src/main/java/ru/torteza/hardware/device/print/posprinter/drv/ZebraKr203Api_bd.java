package ru.torteza.hardware.device.print.posprinter.drv;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import ru.torteza.hardware.device.print.drivers.EscPosPrinter;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.posprinter.img.ImagePrintGenerator;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.BidirectionPort;

public class ZebraKr203Api_bd extends EscPosPrinter<BidirectionPort> {

    private int printerWidthPixels;
    private int printerLeftMarginPixels;

    public ZebraKr203Api_bd(BidirectionPort bidirectionPort) {
        super(bidirectionPort);
    }

    @Override
    public void setConfig(PrintOptions options) throws IOException {
        log.info("Initializing Zebra KR203...");

        int widthMM = options.getWidth();
        int leftMarginMM = options.getLeftMargin();

        printerWidthPixels = widthMM * 8;
        printerLeftMarginPixels = leftMarginMM * 8;

        log.debug("Configured print width (mm): " + widthMM);
        log.debug("Configured left margin (mm): " + leftMarginMM);

        port.write(new byte[]{});
        port.setTimeout(500);

        port.write(new byte[]{});
        port.setTimeout(500);

        // Query parameter 66
        port.write(new byte[]{});
        port.setTimeout(500);

        // Read response
        byte[] rawParam66 = port.read();
        String paramResponse = new String(rawParam66, "UTF-8");

        // Log raw response details
        if (rawParam66.length > 0) {
            log.debug("RAW Response for parameter 66: " + Arrays.toString(rawParam66));
            log.debug("Response String for parameter 66: " + paramResponse);
            log.debug("Response Length for parameter 66: " + rawParam66.length);
        } else {
            log.error("No response received for parameter 66. Printer might expect a different TTP format.");
        }

        // Validate response
        if (paramResponse.contains("<?xml") || paramResponse.toLowerCase().contains("xml")) {
            log.debug("Printer is in XML mode; switching to TTP mode...");
            // Switch to TTP mode
            byte[] translateMode = {};
            port.write(translateMode);
            port.setTimeout(500);

            byte[] translateMode1 = {};
            port.write(translateMode1);
            port.setTimeout(500);

            byte[] finalCommand = {};
            port.write(finalCommand);
            port.write(new byte[]{});
        } else {
            log.info("Printer is in TTP mode.");
        }
    }

    @Override
    public void setModel(String text) throws IOException {
        log.info("Processing text for printing...");

        PrinterStatus statusBefore = getStatus();
        log.info("Printer status before print: " + statusBefore);

        // Log the original Text content
        log.info("Receipt Sent for parse: " + text);

        // Generate the image of the receipt with margins and wrapping
        BufferedImage image = ImagePrintGenerator.renderTextToImage(text, printerWidthPixels, printerLeftMarginPixels);

        port.setTimeout(500);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (int y = 0; y < image.getHeight(); y++) {
            // Raster line prefix
            baos.write(new byte[]{0x1B, 0x73}, 0, 2);

            // Process each line of the bitmap
            byte[] lineData = processBitmapLine(image, y);
            baos.write(lineData, 0, lineData.length);
        }

        // Get the final graphics block
        byte[] graphicsBlock = baos.toByteArray();

        // Send the raster data to the printer in chunks
        writeChunked(graphicsBlock, 4096);

        // Final commands for the printer
        port.setTimeout(500);
        port.write(new byte[]{});
        port.setTimeout(500);
        port.write(new byte[]{});
        port.setTimeout(500);

        PrinterStatus statusAfter = getStatus();
        log.info("Printer status after print: " + statusAfter);
    }

    @Override
    public void setMode(int lines) throws IOException {
        for (int i = 0; i < lines; i++) {
            port.write(new byte[]{});
        }
    }

    @Override
    public void reset() throws IOException {
        port.setTimeout(500);
        port.write(new byte[]{});  // Full cut command
    }

    @Override
    public void cut() throws IOException {
        // Log that we are sending the partial cut command
        log.info("Sending partial cut command using <US><0>...");

        byte[] partialCutCommand = {0x1F, 0x00};  // <US><0>: US (0x1F) followed by 0x00
        port.write(partialCutCommand);

        port.setTimeout(500);
    }

    @Override
    public void setDensity(int steps) throws IOException {
        // Command to dispense paper by a number of steps
        port.write(new byte[]{0x1B, 0x4A, (byte) steps});
    }

    @Override
    public void feed() throws IOException {
        // Command to reset printer
        port.write(new byte[]{});
        port.setTimeout(500);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        // Set appropriate timeout before requesting status
        port.setTimeout(1000);

        // Send status command
        port.write(new byte[]{});

        // Read the response
        byte[] responseBytes = port.read();
        if (responseBytes.length == 0) {
            throw new IOException("No status response from printer");
        }

        PrinterStatus status = new PrinterStatus();

        // Convert the received data to bytes and parse them
        try {
            // Check if it's a simple ASCII <ACK> (0x06) response
            if (responseBytes.length == 1 && responseBytes[0] == 0x06) {
                // If we received a simple <ACK>, return a status indicating no critical errors
                return status;
            }

            // Otherwise, handle the two-byte status responses
            if (responseBytes.length % 2 != 0) {
                throw new IOException("Invalid TTP status response length");
            }

            // Process each status code
            for (int i = 0; i < responseBytes.length; i += 2) {
                int statusCode = responseBytes[i + 1] & 0xFF;
                processStatusCode(status, statusCode);
            }
        } catch (Exception e) {
            throw new IOException("Error parsing status response", e);
        }

        return status;
    }

    @Override
    public int getModelId() throws IOException {
        // Model ID for Zebra KR203 (181 in decimal)
        return 0xB5;
    }

    @Override
    public String getFirmware() {
        try {
            // Command to identify the printer
            port.setTimeout(500);  // Use a reasonable timeout
            port.write(new byte[]{});

            // Read the response
            byte[] identityBytes = port.read();
            String identity = new String(identityBytes, "UTF-8");

            // Parse vendor name
            String vendor = parseIdentityField(identity, "");
            log.info("Parsed vendor: " + vendor);
            return vendor;
        } catch (IOException ex) {
            log.debug("getVendor fail", ex);
            return super.getFirmware();
        }
    }

    @Override
    public String getModel() {
        try {
            // Command to identify the printer
            port.setTimeout(500);  // Use a reasonable timeout
            port.write(new byte[]{});

            // Read the response
            byte[] identityBytes = port.read();
            String identity = new String(identityBytes, "UTF-8");

            // Parse model name
            String model = parseIdentityField(identity, "");
            log.info("Parsed model: " + model);
            return model;
        } catch (IOException ex) {
            log.debug("getModel fail", ex);
            return super.getModel();
        }
    }

    @Override
    public String getName() {
        try {
            // Command to identify the printer
            port.setTimeout(500);  // Use a reasonable timeout
            port.write(new byte[]{});

            // Read the response
            byte[] identityBytes = port.read();
            String identity = new String(identityBytes, "UTF-8");

            // Parse firmware name
            String firmware = parseIdentityField(identity, "CMD:");
            log.info("Parsed firmware: " + firmware);
            return firmware;
        } catch (IOException ex) {
            log.debug("getFirmware fail", ex);
            return super.getName();
        }
    }

    private void processStatusCode(PrinterStatus status, int code) {
        switch (code) {
            case 0x00:
                // No action needed
                break;
            case 0x01:
            case 0x02:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x0B:
            case 0x0C:
            case 0x12:
                status.setError(true);
                break;
            case 0x03: // Out of Paper
                status.setPaperEnd(true);
                status.setError(true);
                break;
            case 0x13:
            case 0x14:
                status.setPaperNearEnd(true);
                break;
            default:
                break;
        }
    }

    // Process each line of the bitmap and convert it to raster bytes
    private byte[] processBitmapLine(BufferedImage image, int y) {
        int width = image.getWidth();
        int bytesPerLine = (width + 7) / 8;
        byte[] lineData = new byte[bytesPerLine + 1];

        lineData[0] = (byte) bytesPerLine;

        for (int x = 0; x < width; x++) {
            int pixel = image.getRGB(x, y) & 0xFFFFFF;
            int bitIndex = x % 8;
            if (pixel == 0x000000) {
                lineData[1 + (x / 8)] |= (1 << (7 - bitIndex));
            }
        }
        return lineData;
    }

    // Method to write byte array in chunks
    private void writeChunked(byte[] data, int chunkSize) throws IOException {
        for (int offset = 0; offset < data.length; offset += chunkSize) {
            int len = Math.min(chunkSize, data.length - offset);
            byte[] chunk = new byte[len];
            System.arraycopy(data, offset, chunk, 0, len);
            port.write(chunk);
        }
    }

    // Helper method to parse identity field from response
    private String parseIdentityField(String identity, String fieldPrefix) {
        int startIndex = identity.indexOf(fieldPrefix);
        if (startIndex == -1) {
            return "";
        }
        startIndex += fieldPrefix.length();
        int endIndex = identity.indexOf(';', startIndex);
        if (endIndex == -1) {
            endIndex = identity.length();
        }
        return identity.substring(startIndex, endIndex).trim();
    }

}
