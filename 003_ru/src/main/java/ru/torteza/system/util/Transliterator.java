/*
 * Turns Cyrillic text into Latin letters in two passes. First, hard and soft signs are removed and
 * single letters are mapped; then the letters that need several Latin characters are expanded.
 * Characters outside both tables pass through unchanged, and a null source throws
 * NullPointerException.
 */
package ru.torteza.system.util;

import java.util.Arrays;

public final class Transliterator {
    /**
     * The two strings pair up by index, so they must stay the same length: ы gives y, й gives j, х
     * gives x and ё gives e.
     */
    private static final String cyrillicLetters = "абвгдезиклмнопрстуфыэйхёАБВГДЕЗИКЛМНОПРСТУФЫЭЙХЁ";
    private static final String latinLetters = "abvgdeziklmnoprstufyejxeABVGDEZIKLMNOPRSTUFYEJXE";
    private static final String[] cyrillicDigraphs = { "ж", "ц", "ч", "ш", "щ", "ю", "я" };
    private static final String[] latinDigraphs = { "zh", "ts", "ch", "sh", "sch", "ju", "ja" };
    
    public static String transliterate(String source) {
        String dest = "";
        
        // Remove hard and soft signs
        source = source.replaceAll("(ь|Ь|ъ|Ъ)", ""); 

        // Transliterate
        int index;
        for (int i = 0; i < source.length(); i++) {
            if ((index = cyrillicLetters.indexOf(source.charAt(i))) >= 0) {
                dest += latinLetters.charAt(index); 
            } else {
                dest += source.charAt(i);
            }
        }

        source = dest;
        dest = "";
        
        // Transliterate digraphs
        for (int i = 0; i < source.length(); i++) {
            // binarySearch needs cyrillicDigraphs sorted, and it is in code-point order. A capital
            // misses the first search, so it is lowercased and its digraph is uppercased. For
            // example, "Жук" becomes "Жuk" after the first pass and "ZHuk" after this one.
            if ((index = Arrays.binarySearch(cyrillicDigraphs, source.substring(i, i+1))) >= 0) {
                dest += latinDigraphs[index]; 
            } else if ((index = Arrays.binarySearch(cyrillicDigraphs, 
                    source.substring(i, i+1).toLowerCase())) >= 0) {
                dest += latinDigraphs[index].toUpperCase(); 
            } else {
                dest += source.charAt(i);
            }
        }
        
        return dest;
    }
}
