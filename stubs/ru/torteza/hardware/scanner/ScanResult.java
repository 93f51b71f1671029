package ru.torteza.hardware.scanner;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Part of the document scanner stand-in: a recognized document, its fields and its images.
 */
public class ScanResult {

    private final String document;
    private final Map<String, String> fields;
    private final BufferedImage pageImage;
    private final BufferedImage faceImage;

    public ScanResult(String document, Map<String, String> fields, BufferedImage pageImage, BufferedImage faceImage) {
        this.document = document;
        this.fields = fields;
        this.pageImage = pageImage;
        this.faceImage = faceImage;
    }

    public String getDocument() {
        return document;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public BufferedImage getPageImage() {
        return pageImage;
    }

    public BufferedImage getFaceImage() {
        return faceImage;
    }
}
