/*
 * Compares two strings chunk by chunk, where chunkEnd marks each chunk as a maximal run of digits
 * or of non-digits. The first unequal pair of chunks decides the order. If one string runs out
 * first, the remaining lengths decide.
 */
package no.priteria.routeplanner.common.comparator;

import java.util.Comparator;

/**
 * Orders line names naturally: runs of digits compare by value, the rest by text, so
 * 2 &lt; 10 &lt; 10A.
 */
public class NaturalOrderComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int endA = chunkEnd(a, i);
            int endB = chunkEnd(b, j);
            String chunkA = a.substring(i, endA);
            String chunkB = b.substring(j, endB);
            int result;
            // Digit chunks compare by value without parsing, so long numbers cannot overflow.
            // After leading zeros are stripped, the longer chunk is bigger, and chunks of equal
            // length compare by characters. For example, "9" against "10" gives 1 - 2 = -1, and
            // "007" equals "7". A digit chunk against a text chunk falls to the case-insensitive
            // text comparison.
            if (Character.isDigit(chunkA.charAt(0)) && Character.isDigit(chunkB.charAt(0))) {
                // The lookahead keeps the last character, so "000" becomes "0", not an empty
                // string.
                chunkA = chunkA.replaceFirst("^0+(?=.)", "");
                chunkB = chunkB.replaceFirst("^0+(?=.)", "");
                result = chunkA.length() != chunkB.length()
                        ? chunkA.length() - chunkB.length() : chunkA.compareTo(chunkB);
            } else {
                result = chunkA.compareToIgnoreCase(chunkB);
            }
            if (result != 0) {
                return result;
            }
            i = endA;
            j = endB;
        }
        // Reached once either string is used up. For example, "10" against "10A" leaves 0 and 1
        // characters, which gives -1.
        return (a.length() - i) - (b.length() - j);
    }

    /**
     * End of the run of digits or of non-digits that starts at start.
     */
    private static int chunkEnd(String s, int start) {
        boolean digit = Character.isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digit) {
            end++;
        }
        return end;
    }
}
