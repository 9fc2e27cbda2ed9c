package de.braranex.wiatrack.util;

/**
 * A StringTokenizer is used to break a string into tokens.
 */

public class StringTokenizer {

    private int lastPosition = 0;
    private String str = "";
    private String delimiter = "";

    /**
     * Default constructor.
     *
     * @param theSource    string
     * @param theDelimiter string
     */

    public StringTokenizer(final String theSource, final String theDelimiter) {
        // Unlike java.util.StringTokenizer, empty tokens between adjacent delimiters are returned.
        // For example, "a,,b" gives "a", "", "b", then null.
        this.str = theSource;
        this.delimiter = theDelimiter;
    }

    /**
     * Returns the next token in the string
     *
     * @return next token in the string
     */

    public String nextToken() {
        int iIndex;
        String sReturn;

        // are we already done?
        if (lastPosition == str.length()) {
            return null;
        }

        iIndex = str.indexOf(delimiter, lastPosition);
        if (iIndex != -1) {
            sReturn = str.substring(lastPosition, iIndex);
            // Skips only one character, so the delimiter is expected to be one character long.
            lastPosition = iIndex + 1;
        } else {
            sReturn = str.substring(lastPosition, str.length());
            lastPosition = str.length();
        }
        return sReturn;
    }
}
