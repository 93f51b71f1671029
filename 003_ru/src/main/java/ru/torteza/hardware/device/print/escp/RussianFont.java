/*
 * Supplies downloadable glyphs for the 33 capital Cyrillic letters and the byte remapping that
 * lets CP866 text address them in character slots 94 to 126.
 */
package ru.torteza.hardware.device.print.escp;

import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import ru.torteza.hardware.utils.ByteUtils2;

public final class RussianFont {

    /**
     * Reads the glyph as space-separated hex bytes stored under the character itself as the key.
     * Any failure, such as a missing bundle, a missing key or bad hex, yields null.
     */
    private static byte[] loadGlyph(char c) {
        try {
            ResourceBundle rb = ResourceBundle.getBundle("ru.torteza.hardware.device.print.posprinter.drv.ddc.font");
            String str = rb.getString("" + c);
            List<Byte> data = new LinkedList<Byte>();
            for (String s : str.split(" ")) {
                byte b = (byte) Integer.parseInt(s, 16);
                data.add(b);
            }
            return ByteUtils2.toByteArray(data);
        } catch (Exception e) {
            return null;
        }
    }




    /**
     * Puts a six-byte header, with code written into two of its bytes, ahead of the glyph data;
     * returns null when no glyph data is found.
     */
    public static byte[] glyphCommand(char c, int code) {
        byte[] image = loadGlyph(c);
        if (image == null) return null;
        byte[] result = new byte[image.length + 6];
        result[0] = 0x1b;
        result[1] = 0x26;
        result[2] = 3;
        result[3] = (byte) code;
        result[4] = (byte) code;
        result[5] = 12;
        System.arraycopy(image, 0, result, 6, image.length);
        return result;
    }

    /**
     * The order sets the slot numbers: Ё follows Е at index 6, so its slot is 100, matching
     * mapBytes.
     */
    private static String cyrillicAlphabet = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";

    /**
     * Lower-case letters are upper-cased first, so 'а' gives 94 and 'Я' gives 126; any other
     * character gives null.
     */
    public static Integer getCodeIndex(char c) {
        c = Character.toUpperCase(c);
        int pos = cyrillicAlphabet.indexOf(c);
        return pos < 0 ? null : (pos + 94); // 94 - русский А (первый русский символ)
    }


    /**
     * Rewrites the array in place and returns it. CP866 bytes 128-133 (А-Е) become 94-99, 240 (Ё)
     * becomes 100, and 134-159 (Ж-Я) become 101-126; all other bytes are kept.
     */
    public static byte[] mapBytes(byte[] data) {
        if(data == null) return null;
        for (int i = 0; i < data.length; i++){
            byte b = data[i];
            int unsigned = b & 0xff;
            data[i] = unsigned == 240 ? (byte)100 : unsigned >= 128 && unsigned <= 133 ? (byte) (unsigned - 34) : unsigned >= 134 && unsigned <= 159 ?  (byte) (unsigned - 33) : b;
        }
        return data;
    }

     private static byte mapByte(byte b) {
        int unsigned = b & 0xff;
        return unsigned == 240 ? (byte)100 : unsigned >= 128 && unsigned <= 133 ? (byte) (unsigned - 34) : unsigned >= 134 && unsigned <= 159 ?  (byte) (unsigned - 33) : b;
    }


}
