/*
 * Renders the text "WWWW" with the arguments 300 and 0 and passes if any pixel of the resulting
 * image is pure black.
 */
package ru.torteza.hardware.device.print.posprinter.img;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImagePrintGeneratorTest {

    @Test
    void aOneLineReceiptIsDrawnInsideTheImage() {
        BufferedImage image = ImagePrintGenerator.renderTextToImage("WWWW", 300, 0);
        boolean black = false;
        for (int y = 0; y < image.getHeight() && !black; y++) {
            for (int x = 0; x < image.getWidth() && !black; x++) {
                // The mask drops the alpha byte, so only a pixel whose red, green and blue are all
                // zero counts; the loop conditions stop both loops at the first such pixel.
                black = (image.getRGB(x, y) & 0xFFFFFF) == 0;
            }
        }
        assertTrue(black, "no black pixel in the image");
    }
}
