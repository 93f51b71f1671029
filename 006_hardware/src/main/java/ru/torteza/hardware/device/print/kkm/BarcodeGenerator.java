package ru.torteza.hardware.device.print.kkm;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import ru.torteza.hdw.dev.printer.pos.img.BarcodeException;

/**
 * <p>Генерация штрих-кода заданного типа в формате, пригодном для печати на принтере.</p>
 */
public final class BarcodeGenerator {
    
    /**
     * Типы генерируемых кодов (подмножество типов BarcodeFormat)
     * @see BarcodeFormat
     */
    public enum Type {
        CODE128;
    }
    /**
     * Функция генерации кода
     * 
     * @param type тип кода
     * @param data значение кода
     * @return строка штрих-кода (массив байт, один бит на пиксель)
     * @throws BarcodeException (ошибка генерации)
     */
    public static final byte[] getBarcodeLine(Type type, String data) throws BarcodeException {
        if (type == null)
            throw new IllegalArgumentException("Type is null");
        if (data == null)            
            throw new IllegalArgumentException("Data is null");

        // Trimming first means data made only of spaces also yields the empty array.
        data = data.trim();
        // для пустой строки возвращаем пустой бинарный массив
        if (data.isEmpty())
            return new byte[]{};

        try {
            byte res[];
            switch (type) {
                case CODE128:
                    final Writer writer = new Code128Writer();
                    // Height 1 gives a single pixel row, and 50 is only a minimum width, so the
                    // matrix follows the length of the code.
                    final BitMatrix bar = writer.encode(data, BarcodeFormat.CODE_128, 50, 1, new HashMap<>());
                    BufferedImage image = MatrixToImageWriter.toBufferedImage(bar);
                    // узкий код растягиваем вдвое по горизонтали
                    if (image.getWidth()<200) {
                        java.awt.Image scaled = image.getScaledInstance(image.getWidth()*2, image.getHeight(), Image.SCALE_DEFAULT);
                        // The doubled image is redrawn into a BufferedImage because getRGB below
                        // needs a BufferedImage, which getScaledInstance does not return.
                        image = new BufferedImage(scaled.getWidth(null), scaled.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                        Graphics g = image.getGraphics();
                        g.drawImage(scaled, 0, 0, null);
                        g.dispose();
                    }
                    // This rounds the row up to whole bytes. For example, a width of 202 pixels
                    // gives 25 + 1 = 26 bytes.
                    int rowWidth = image.getWidth() / 8 + (image.getWidth() % 8 == 0 ? 0 : 1);
                    res = new byte[rowWidth];
                    for (int i = 0; i < image.getWidth(); i++) {
                        // Alpha is masked off, and only pure black (RGB 0) sets a bit.
                        boolean black = (image.getRGB(i, 0) & 0xFFFFFF) == 0x000000;
                        if (black) {
                            // Bits go most significant first. Pixel 0 sets 0x80 of byte 0, and
                            // pixel 9 sets 0x40 of byte 1.
                            res[i / 8] = (byte) (res[i / 8] | (0x80 >> (i % 8)));
                        }
                    }
                    break;
                default:
                    // This is reached only if a constant is added to Type without a case here.
                    throw new BarcodeException("Wrong barcode type: " + type);
            }
            return res;
        } catch (WriterException ex) {
            // The ZXing error is rethrown as BarcodeException, so callers catch one type.
            throw new BarcodeException(ex);
        }
    }
}
