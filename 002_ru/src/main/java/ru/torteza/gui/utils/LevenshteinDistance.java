/*
 * Computes the edit distance between two strings, where insertion, deletion, substitution and a
 * swap of two characters each cost 1, even when other characters are inserted or deleted between
 * the swapped pair. The one static method fills a table row by row. It prices swaps from two
 * values: a map from each character to the last source row that held it, and the last matching
 * column within the current row. For "ab" and "ba" the result is 1, not 2.
 */
package ru.torteza.gui.utils;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Редакционное расстояние Левенштейна (он же расстояние редактирования)
 */
public class LevenshteinDistance {
    
    /**
     * Вычисление расстояние редактирования между исходной строкой и целевой
     * @param source исходная строка
     * @param target целевая строка
     * @return расстояние редактирования между исходной строкой и целевой
     */
    public static int getDamerauLevenshteinDistance(String source, String target) {
        
        // Null counts as empty. Two empty inputs give 0, and one empty input gives the length of
        // the other.
        if (source == null || source.isEmpty()) {
            if (target == null || target.isEmpty()) {
                return 0;
            } else {
                return target.length(); 
            }
        } else if (target == null || target.isEmpty()) {
            return source.length();
        }
        
        char[] sourceArray = source.toCharArray();
        char[] targetArray = target.toCharArray();
        
        int sourceLength =  sourceArray.length;
        int targetLength =  targetArray.length;
        // Indices are shifted by one: distance[i + 1][j + 1] holds the distance between the first
        // i source characters and the first j target characters, while row 0 and column 0 hold the
        // sentinel.
        int[][] distance = new int[sourceLength + 2][targetLength + 2];
        // The sentinel is at least any real distance, so a swap term starting from row or column 0
        // never wins; row or column 0 means no earlier match.
        int inf = sourceLength + targetLength;
        distance[0][0] = inf;
        
        for (int i = 0; i <= sourceLength; i++) {
            distance[i + 1][1] = i;
            distance[i + 1][0] = inf;
        }
        
        for (int j = 0; j <= targetLength; j++) {
            distance[1][j + 1] = j;
            distance[0][j + 1] = inf;
        }
        
        int i;
        int j;
        
        // Each character maps to the last 1-based source row where it appeared, or 0 if none.
        // Pre-filling every target character keeps the inner-loop lookup from returning null.
        SortedMap<Character, Integer> map = new TreeMap<Character, Integer>();
        
        for (i = 0; i < targetArray.length; i++) {
            if (!map.containsKey(targetArray[i])) {
                map.put(targetArray[i], 0);
            }
        }
        
        for (i = 0; i < sourceArray.length; i++) {
            if (!map.containsKey(sourceArray[i])) {
                map.put(sourceArray[i], 0);
            }
        }
        
        int lastMatchRow;
        int lastMatchCol;
        
        for (i = 1; i <= sourceLength; i++) {
            lastMatchCol = 0;
            for (j = 1; j <= targetLength; j++) {
                lastMatchRow = map.get(targetArray[j - 1]);
                // It is read before lastMatchCol can change, so the swap uses a match from an
                // earlier column of this row.
                int previousLastMatchCol = lastMatchCol;
                if (sourceArray[i - 1] == targetArray[j - 1]) {
                    distance[i + 1][j + 1] = distance[i][j];
                    lastMatchCol = j;
                } else {
                    distance[i + 1][j + 1] = Math.min(distance[i][j], Math.min(distance[i + 1][j], distance[i][j + 1])) + 1;
                }
                // The swap costs the distance before both matches, plus deletions between them,
                // one swap, and insertions between them. For "ab" to "ba" at i = 2, j = 2 this
                // gives 0 + 0 + 1 + 0 = 1.
                distance[i + 1][j + 1] = Math.min(distance[i + 1][j + 1], distance[lastMatchRow][previousLastMatchCol] + (i - lastMatchRow - 1) + 1 + (j - previousLastMatchCol - 1));
            }
            
            // This is written only after the row ends, so lookups in row i see earlier rows only.
            map.put(sourceArray[i - 1], i);
        }
        
        
        return distance[sourceLength + 1][targetLength + 1];
    }
}
