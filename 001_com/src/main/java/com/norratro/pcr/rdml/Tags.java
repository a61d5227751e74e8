/*
 * Static helpers that build XML fragments as strings, each ending in a newline. Element text and
 * attribute values pass through toXMLString, while element and attribute names are inserted as
 * given, and itag and dtag print numbers directly. The one-argument cltag closes an element, and
 * the three-argument cltag writes a self-closing element with one attribute.
 */
package com.norratro.pcr.rdml;

/**
 * Supplies utility methods for writing XML tags
 *
 */
public class Tags {
    public static String itag(String name, int value) {
        return "<" + name + ">" + value + "</" + name + ">\n";
    }

    public static String dtag(String name, double value) {
        return "<" + name + ">" + value + "</" + name + ">\n";
    }

    /**
     * Replaces each of the five XML special characters with its entity and copies every other
     * character. For example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
     */
    public final static String toXMLString(String in) {
        String out = "";
        // escape the XML special characters &<>"'
        for (int i = 0; i < in.length(); i++) {
            switch (in.charAt(i)) {
                case '<':
                    out += "&lt;";
                    break;
                case '>':
                    out += "&gt;";
                    break;
                case '"':
                    out += "&quot;";
                    break;
                case '\'':
                    out += "&apos;";
                    break;
                case '&':
                    out += "&amp;";
                    break;

                default:
                    out += in.charAt(i);
                    break;
            }
        }

        return out;
    }

    /**
     * Produces the same output as strtag.
     */
    public static String stag(String name, String value) {
        return "<" + name + ">" + toXMLString(value) + "</" + name + ">\n";
    }

    public static String strtag(String name, String value) {
        return "<" + name + ">" + toXMLString(value) + "</" + name + ">\n";
    }

    /**
     * Self-closing, for example <dye id="x"/>.
     */
    public static String cltag(String name, String id, String value) {
        return "<" + name + " " + id + "=\"" + toXMLString(value) + "\"/>\n";
    }

    public static String tag(String name) {
        return "<" + name + ">\n";
    }

    /**
     * An opening tag with one attribute, which must later be closed with the one-argument cltag.
     */
    public static String tag(String name, String id, String value) {
        return "<" + name + " " + id + "=\"" + toXMLString(value) + "\">\n";
    }

    public static String cltag(String name) {
        return "</" + name + ">\n";
    }
}
