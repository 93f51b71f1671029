/*
 * Static helpers for packing integers into byte arrays in big- or little-endian order, reading
 * 16-bit values back, and XOR-ing equal-length arrays. They also convert between bytes and hex
 * text, decode packed BCD and replace control characters with printable symbols. All array methods
 * index from the given offset without bounds checks, so a short array throws
 * ArrayIndexOutOfBoundsException.
 */
package ru.torteza.utils;

import java.io.UnsupportedEncodingException;

public class ByteUtils {
    public static byte toByte(int value){
        return (byte)value;
    }

    /**
     * Masks off sign extension, so (byte)0xF0 gives 240 instead of -16.
     */
    public static int toUnsignedInt(byte value){
        return value & 0xFF;

    }

    /**
     * Reads two bytes with the first as the high byte: {0x12, 0x34} gives 0x1234 = 4660; the
     * result is always 0 to 65535.
     */
    public static int csbe(byte[] source,int offset){
        return ((source[offset] &0xFF) << 8) +(source[offset+1]&0xFF);
    }

    /**
     * Same two bytes with the second as the high byte: {0x12, 0x34} gives 0x3412.
     */
    public static int csle(byte[] source,int offset){
        return ((source[offset+1] &0xFF) << 8) +(source[offset]&0xFF);
    }


    /**
     * Writes the low 16 bits of value high byte first; higher bits are discarded, so 0x12345 is
     * stored as 0x23, 0x45.
     */
    public static void ssbe(byte[] target,int offset,int value){
        target[offset]=toByte((value >>8)  &0xFF);
        target[offset+1]=toByte( value &0xFF);
    }

    public static void ssle(byte[] target,int offset,int value){
        target[offset]=toByte( value &0xFF);
        target[offset+1]=toByte((value >>8)  &0xFF);
    }


    /**
     * Writes all 32 bits high byte first; the unsigned shift keeps the top byte free of sign bits,
     * so -1 gives FF FF FF FF.
     */
    public static void sibe(byte[] target,int offset, int value){

        target[offset]    =toByte(value >>>24  );
        target[offset+1]=toByte((value >>16 & 0xFF) );
        target[offset+2]=toByte( (value>>8  )&0xFF );
        target[offset+3]=toByte( value&0xFF);
    }

    public static void sile(byte[] target,int offset, int value){

        target[offset]    =toByte(value &0xFF);
        target[offset+1]=toByte( (value>>8 )&0xFF );
        target[offset+2]=toByte((value >>16 & 0xFF) );

        target[offset+3]=toByte(value >>>24  );
    }

    /**
     * Writes 8 bytes lowest first: byte i holds bits 8i to 8i+7 of value.
     */
    public static void sile8(byte[] target,int offset, long value){
        for (int i=0;i<8;i++)
            target[offset+i]=toByte((int)((value >> (i*8)) &0xFF));
    }


    public static byte[] fill(int value,int size){
        byte[] buff=new byte[size];
        for (int i = 0; i < size; i++) {
            buff[i]=toByte(value);
        }
        return buff;
    }

    /**
     * Both arrays must have the same length; the result is a new array, and the inputs are left
     * unchanged.
     */
    public static byte[] xor(byte[] a,byte[] b){
        if (a==null || b==null) throw new NullPointerException("");
        if (a.length!=b.length) throw new IllegalArgumentException("Diffrent sizes");
        byte[] result=new byte[a.length];
        for (int i = 0; i < result.length; i++) {
            result[i]=toByte(a[i]^b[i]);
        }
        return result;
    }

    /**
     * Spaces are removed first, then each pair of hex digits becomes one byte: "0A FF" gives
     * {0x0A, (byte)0xFF}. An odd trailing digit is ignored, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] convertFromHex(String hex){
        hex=hex.replaceAll(" ", "");
       byte[] result=new byte[hex.length()/2];
       for (int i = 0; i <hex.length()/2; i++) {
          result[i]=(byte)Integer.parseInt(hex.substring(i<<1,(i<<1)+2),16 );
      }
       return result;
    }

    /**
     * Each byte as two upper-case hex digits followed by a space, so {0x0A, 0xFF} gives "0A FF "
     * with a trailing space; toHexString gives "0AFF".
     */
    public static String toString(byte[] data){
        if (data==null) return "";
        String result="";
        for (byte b : data) {
            result+=String.format("%02X ", b);
        }
        return result;
    }

    public static String toHexString(byte[] data) {
        if (data==null) return "";
        String result="";
        for (byte b : data) {
            result+=String.format("%02X", b);
        }
        return result;
    }


    /**
     * Accepts ASCII letters, digits and the listed punctuation only; every other character,
     * including non-ASCII letters, returns false.
     */
    public static boolean isStringChar(char c){
        if ((c>='a') && (c<='z'))     return true;
        else if ((c>='A') && (c<='Z'))    return true;
        else if ((c>='0') && (c<='9'))    return true;
        switch (c) {
            case ' ':
            case ':':
            case '.':
            case '-':
            case ',':
            case '/':   return true;
            case '<':   return true;
            case '>':   return true;
            case '_':   return true;
            case '(':   return true;
            case ')':   return true;
            case '$':   return true;
            case '[':   return true;
            case ']':   return true;
            case '%':   return true;
            case '\'':   return true;

        }
        return false;
    }

    /**
     * Each character below 0x20 is replaced by the UTF-16BE character made of the bytes '$' and
     * its code, that is 0x2400 plus the code; a tab (0x09) becomes U+2409. Other characters are
     * copied unchanged.
     */
    public static String escapeControlChar(String s){
        StringBuilder sb=new StringBuilder();
        int len=s.length();
        byte[] unicode={'$',0};
        for (int i=0;i<len;i++)
            if (s.codePointAt(i)<0x20){
                unicode[1]=(byte) s.codePointAt(i);
                try {
                    String c=new String(unicode,"UTF-16BE");
                    sb.append(c);

                } catch (UnsupportedEncodingException e) {

                }
            }
            else sb.append((char)s.codePointAt(i));
        return sb.toString();
    }



    /**
     * Decodes one packed BCD byte as tens in the high nibble and units in the low one: 0x45 gives
     * 45. Nibbles above 9 are not rejected.
     */
    public static int convertBCD(byte b) {
        return ((((b & 0xFF)) >> 4)*10)+ (b & 0xF);
    }
    /**
     * Appends two decimal digits per byte: {0x12, 0x34} gives 12 × 100 + 34 = 1234. An empty array
     * throws, and more than four bytes can overflow the int.
     */
    public static int convertBCD(byte[] data) {
        int res=convertBCD(data[0]);
        for (int i = 1; i < data.length; i++)
          res= res*100+convertBCD(data[i]);
        return res;
    }


}
