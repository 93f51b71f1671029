package ru.torteza.hardware.device.print.kkm.atol;

import java.util.Arrays;

import ru.torteza.hdw.dev.printer.pos.img.PrnImage;

/**
 * Растровое изображение
 */
public final class RasterImage {

    /**
     * Исходное изображение
     */
    private PrnImage image;

    /**
     * Количество байт в одной строке изображения с учетом выравнивания
     */
    public final int rowBytes;

    /**
     * Высота
     */
    public final int height;


    /**
     * Конструктор
     *
     * @param img исходное изображение
     */
    public RasterImage(PrnImage img) {
        // Round up to whole bytes. For example, a width of 100 gives 12 full bytes, and 12 << 3 =
        // 96 is not 100, so rowBytes becomes 13.
        int bytes = img.getWidth() / 8;
        if ((bytes << 3) != img.getWidth()) {
            bytes++;
        }

        image = img;
        rowBytes = bytes;
        height = img.getHeight();
    }

    /**
     * Получить строку с отступом
     *
     * @param ystr   номер строки
     * @param margin отступ в байтах
     * @return строка
     */
    public final byte[] getRowWithMargin(int ystr, int margin) {
        // The result is margin zero bytes followed by the row, rowBytes + margin long. The margin
        // must not be negative, or the copy offset becomes invalid.
        byte[] data = getRow(ystr);

        // добавим сдвиг
        byte[] ret = new byte[data.length + margin];
        // Java zero-initialises new arrays, so the first margin bytes are already zero before any
        // fill.
        System.arraycopy(data, 0, ret, margin, data.length);

        // заполним нулями массив с отступом
        if (margin > 0) {
            Arrays.fill(ret, 0, margin - 1, (byte) 0x00);
        }

        return ret;
    }

    /**
     * Получить строку
     *
     * @param yStr номер строки
     * @return строка
     */
    public final byte[] getRow(int yStr) {
        byte[] data = new byte[rowBytes];
        // The source offset is computed as yStr * rowBytes. For example, width 384 and row 2
        // start at byte 96. All rowBytes bytes, including a partial last byte, are copied.
        System.arraycopy(image.getData(), yStr * rowBytes, data, 0, rowBytes);
        return data;
    }

    /**
     * Вращение
     *
     * @return результат
     */
    public final RasterImage rotate() {


        PrnImage prnImage = new PrnImage();
        prnImage.setHeight(image.getWidth());
        prnImage.setWidth(image.getHeight());

        // The new width is the old height, and it must be a multiple of 8 because rows are packed
        // width / 8 bytes each. For example, 384 x 200 becomes 200 x 384 with 25 * 384 = 9600
        // bytes.
        byte[] data = new byte[prnImage.getHeight() * (prnImage.getWidth() / 8)];
        if ((prnImage.getWidth() - ((prnImage.getWidth() / 8) << 3)) != 0) {
            throw new ArithmeticException("can't transform image");
        }

        // Source pixel (x, y) becomes pixel (y, x) of the result, a transpose. Rows are read with
        // a stride of width / 8 bytes.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                setBit(getBit(x, y, image.getData(), image.getWidth() / 8), y, x, data, prnImage.getWidth() / 8);
            }
        }

        prnImage.setData(data);


        return new RasterImage(prnImage);
    }


    /**
     * Установить бит
     *
     * @param value   значение
     * @param x       смещение по x
     * @param y       смещение по y
     * @param data    данные
     * @param strLen  длина строки в байтах
     */
    private static void setBit(final int value, final int x, final int y, byte[] data, final int strLen) {
        // Bits are most significant first. Shift binds looser than minus, so the mask is 1 << (7 -
        // x % 8). For example, x = 9 hits byte 1 with mask 0x40. Both setting and clearing are
        // done, so earlier buffer contents do not matter.
        if (value != 0) {
            data[y * strLen + x / 8] |= 1 << 7 - x % 8;
        } else {
            data[y * strLen + x / 8] &= ~(1 << 7 - x % 8);
        }

    }


    private static int getBit(final int x, final int y, final byte[] data, final int strLen) {

        byte targetByte = data[y * strLen + x / 8];
        int bitMask = 1 << 7 - x % 8;


        // Returns 0 or 1 even when the byte is negative as a Java byte.
        if ((targetByte & bitMask) == 0) {
            return 0;
        } else {
            return 1;
        }


    }
}
