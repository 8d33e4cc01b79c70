/*
 * Orders strings so that runs of digits compare by numeric value and other text compares by
 * character code, which puts "file2" before "file10". compare walks both strings in step. It takes
 * alternating digit and non-digit chunks from extractChunk and returns at the first pair of chunks
 * that differs.
 */
package com.bridania.master.util;

import java.util.Comparator;

public class AlphanumComparator implements Comparator<String> {

    private static boolean isDigit(char ch) {
        return ch >= 48 && ch <= 57;
    }

    /**
     * Length of string is passed in so it is only calculated once
     */
    private static String extractChunk(String s, int slength, int marker) {
        // Builds the longest run from marker that is all digits or all non-digits, as set by its
        // first character. marker must be below slength, so the chunk is never empty.
        StringBuilder chunk = new StringBuilder();
        char      c     = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (isDigit(c)) {
            while (marker < slength) {
                c = s.charAt(marker);
                if (!isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        }
        else {
            while (marker < slength) {
                c = s.charAt(marker);
                if (isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        }
        return chunk.toString();
    }

    @Override
    public int compare(String s1, String s2) {

        int l1 = s1.length();
        int l2 = s2.length();

        int marker1 = 0;
        int marker2 = 0;

        while (marker1 < l1 && marker2 < l2) {
            String ch1 = extractChunk(s1, l1, marker1);
            marker1 = marker1 + ch1.length();

            String ch2 = extractChunk(s2, l2, marker2);
            marker2 = marker2 + ch2.length();

            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            if (isDigit(ch1.charAt(0)) && isDigit(ch2.charAt(0))) {

                // Simple chunk comparison by length.
                int len1 = ch1.length();
                // Between two digit runs the shorter one is the smaller number, e.g. "9" against
                // "10" gives 1 - 2 = -1. A leading zero makes a run longer, so "1" sorts before
                // "01".
                result = len1 - ch2.length();

                // If equal, the first different number counts
                if (result == 0) {
                    for (int i = 0; i < len1; i++) {
                        result = ch1.charAt(i) - ch2.charAt(i);
                        if (result != 0) {
                            return result;
                        }
                    }
                }
            }
            else {
                result = ch1.compareTo(ch2);
            }

            if (result != 0)
                return result;
        }

        // Every compared chunk matched, so the shorter string sorts first, e.g. "a1" before "a1b".
        return l1 - l2;
    }
}
