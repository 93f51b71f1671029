package ru.torteza.hardware.device.print.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Утилита для генерации штрихкодов на основе ZXing.
 */
public final class BarcodeWriter {

    /**
     * Static helpers only; never instantiated.
     */
    private BarcodeWriter() {
    }

    /**
     * Генерация двумерного штрихода QR-Code.
     *
     * @param path   файл куда записваем результат
     * @param value  данные
     * @param params параметры
     * @throws WriterException ошибка кодирования
     * @throws IOException     ошибка записи в файл
     */
    public static void writeQrCode(File path, String value, Map<String, String> params) throws WriterException, IOException {
        Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // Uses the lowest error-correction level and no quiet zone, so any margin must come from
        // the page layout.
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hintMap.put(EncodeHintType.MARGIN, 0);
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        // Square side is taken from "size": default 256, clamped into 100–500.
        int size = parseSize(params, "size", 256, 100, 500);
        BitMatrix matrix = qrCodeWriter.encode(value, BarcodeFormat.QR_CODE, size, size, hintMap);
        // The stream is closed even when PNG writing fails, and an existing file is overwritten.
        FileOutputStream out = new FileOutputStream(path);
        try {
            MatrixToImageWriter.writeToStream(matrix, "png", out);
        } finally {
            out.close();
        }
    }

    /**
     * Генерация штрихкода PDF 417
     *
     * @param path  файл куда будет сохранен результат
     * @param value данные
     * @throws WriterException ошибка кодировки данных
     * @throws IOException     ошибка записи в файл
     */
    public static void writePdf417(File path, String value) throws WriterException, IOException {
        PDF417Writer writer = new PDF417Writer();
        Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hintMap.put(EncodeHintType.MARGIN, 0);
        // Limits the symbol to 1–100 columns and 25–100 rows.
        hintMap.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(1, 100, 25, 100));
        BitMatrix matrix = writer.encode(value, BarcodeFormat.PDF_417, 2, 1, hintMap);
        FileOutputStream out = new FileOutputStream(path);
        try {
            MatrixToImageWriter.writeToStream(matrix, "png", out);
        } finally {
            out.close();
        }
    }

    /**
     * Генерация одномерного штрихкода itf
     *
     * @param path  файл в который записывается результат
     * @param value данные
     * @throws WriterException ошибка кодировки данных
     * @throws IOException     ошибка записи в файл
     */
    public static void writeItf(File path, String value) throws WriterException, IOException {
        ITFWriter writer = new ITFWriter();
        Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hintMap.put(EncodeHintType.MARGIN, 0);
        // Width is 32 px per character and height is 128, e.g. "0123456789" gives 320×128.
        BitMatrix matrix = writer.encode(value, BarcodeFormat.ITF, value.length() << 5, 128, hintMap);
        FileOutputStream out = new FileOutputStream(path);
        try {
            MatrixToImageWriter.writeToStream(matrix, "png", out);
        } finally {
            out.close();
        }
    }

    /**
     * Генерация кода в формате code128.
     *
     * @param path   файл в который записывается результат
     * @param value  данные для генерации кода
     * @param params параметры генерации кода. Есть 2 взяотора width - ширина в пикселях и height - выстота в пикселях
     * @throws WriterException ошибка кодировки данных
     * @throws IOException     ошибка записи результата
     */
    public static void writeCode128(File path, String value, Map<String, String> params) throws WriterException, IOException {
        Code128Writer writer = new Code128Writer();
        Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hintMap.put(EncodeHintType.MARGIN, 0);
        // Width defaults to 256 and height to 128, and both are clamped into 100–500.
        int width = parseSize(params, "width", 256, 100, 500);
        int height = parseSize(params, "height", 128, 100, 500);
        BitMatrix matrix = writer.encode(value, BarcodeFormat.CODE_128, width, height, hintMap);
        FileOutputStream out = new FileOutputStream(path);
        try {
            MatrixToImageWriter.writeToStream(matrix, "png", out);
        } finally {
            out.close();
        }
    }

    /**
     * Дополнительный метод вытаскиваения параметров из хеша.
     *
     * @param params исходная коллекция
     * @param name   имя параметра
     * @param def    дефолтное значение примера
     * @param min    минимально допустимое значение
     * @param max    максимально допустимое значение
     * @return параметр из коллекции в указанных границах
     */
    private static int parseSize(Map<String, String> params, String name, int def, int min, int max) {
        // params must not be null. A missing key falls back to def.
        String param = params.get(name);
        // Only plain digit strings count. Signs, spaces or an empty value give def.
        if (param == null || !param.matches("\\d+")) return def;
        int value = Integer.parseInt(param);
        // Out-of-range values are clamped rather than rejected, e.g. 50 becomes 100 and 900
        // becomes 500.
        if (value < min) return min;
        else if (value > max) return max;
        else return value;
    }

}
