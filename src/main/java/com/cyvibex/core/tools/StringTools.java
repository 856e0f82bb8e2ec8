/*
 * Replaces accented Latin letters and a few look-alike symbols with plain ASCII characters, one
 * character at a time. It uses a lookup table that is built lazily on the first call and kept in a
 * static field.
 */
package com.cyvibex.core.tools;

import java.util.HashMap;
import java.util.Map;

public class StringTools {

    /**
     * Shared across calls; filled on the first removeAccents call and rebuilt if it is ever null
     * or empty.
     */
    private static Map<Character, Character> MAP_NORM = null;

    public static String removeAccents(String str) {
        // Let's build the translation table
        if (MAP_NORM == null || MAP_NORM.size() == 0) {
            // Only single precomposed characters are keys, so a letter followed by a separate
            // combining accent keeps its accent.
            MAP_NORM = new HashMap<>();

            // majuscules
            MAP_NORM.put('À', 'A');
            MAP_NORM.put('Á', 'A');
            MAP_NORM.put('Â', 'A');
            MAP_NORM.put('Ã', 'A');
            MAP_NORM.put('Ä', 'A');
            MAP_NORM.put('È', 'E');
            MAP_NORM.put('É', 'E');
            MAP_NORM.put('Ê', 'E');
            MAP_NORM.put('Ë', 'E');
            MAP_NORM.put('Í', 'I');
            MAP_NORM.put('Ì', 'I');
            MAP_NORM.put('Î', 'I');
            MAP_NORM.put('Ï', 'I');
            MAP_NORM.put('Ù', 'U');
            MAP_NORM.put('Ú', 'U');
            MAP_NORM.put('Û', 'U');
            MAP_NORM.put('Ü', 'U');
            MAP_NORM.put('Ò', 'O');
            MAP_NORM.put('Ó', 'O');
            MAP_NORM.put('Ô', 'O');
            MAP_NORM.put('Õ', 'O');
            MAP_NORM.put('Ö', 'O');
            MAP_NORM.put('Ñ', 'N');
            MAP_NORM.put('Ç', 'C');
            // chars semblables
            MAP_NORM.put('ª', 'A');
            MAP_NORM.put('º', 'O');
            MAP_NORM.put('§', 'S');
            MAP_NORM.put('³', '3');
            MAP_NORM.put('²', '2');
            MAP_NORM.put('¹', '1');
            // minuscules
            MAP_NORM.put('à', 'a');
            MAP_NORM.put('á', 'a');
            MAP_NORM.put('â', 'a');
            MAP_NORM.put('ã', 'a');
            MAP_NORM.put('ä', 'a');
            MAP_NORM.put('è', 'e');
            MAP_NORM.put('é', 'e');
            MAP_NORM.put('ê', 'e');
            MAP_NORM.put('ë', 'e');
            MAP_NORM.put('í', 'i');
            MAP_NORM.put('ì', 'i');
            MAP_NORM.put('î', 'i');
            MAP_NORM.put('ï', 'i');
            MAP_NORM.put('ù', 'u');
            MAP_NORM.put('ú', 'u');
            MAP_NORM.put('û', 'u');
            MAP_NORM.put('ü', 'u');
            MAP_NORM.put('ò', 'o');
            MAP_NORM.put('ó', 'o');
            MAP_NORM.put('ô', 'o');
            MAP_NORM.put('õ', 'o');
            MAP_NORM.put('ö', 'o');
            MAP_NORM.put('ñ', 'n');
            MAP_NORM.put('ç', 'c');
        }

        // The table is built even for null input, which returns an empty string.
        if (str == null) {
            return "";
        }

        // Each mapping is one char to one char, so the builder keeps the input length and index i
        // stays aligned with str; for example "Ça été" becomes "Ca ete".
        StringBuilder buffer = new StringBuilder(str);
        for (int i = 0; i < str.length(); i++) {
            Character nc = MAP_NORM.get(buffer.charAt(i));
            // Characters without an entry, including those of other scripts, are left as they are.
            if (nc != null) {
                buffer.setCharAt(i, nc);
            }
        }
        return buffer.toString();
    }
}
