package com.norratro.pcr.view;

public class LetterCoordinates
{
    /**
     * Returns a two character string for the given index, where it is assumed that there
     * are 4 rows per letter. The capital letter is index / 4 counted from 'A', and the
     * lower-case letter is index % 4 counted from 'a'.
     * 
     * @param index
     */
    public static String letterIndexTwoDigitModulo4(int index)
    {
        // Index 0 gives "Aa", 5 gives "Bb". Index 104 and above runs past 'Z', and negative
        // indices give characters below 'A'.
        StringBuffer buf = new StringBuffer(2);
        buf.append((char) ('A' + (index / 4)));
        buf.append((char) ('a' + (index % 4)));
        return buf.toString();
    }
    
    /**
     * Returns a String representing the letter index. Zero is 'A', 25 is 'Z', 26 is 'AA' and 27 is
     * 'AB'.
     * 
     * @param index
     */
    public static String letterIndexZeroBase(int index)
    {
        StringBuffer buf = new StringBuffer();
        boolean done = false;
        do {
            // Bijective base 26: the decrement after dividing makes 26 map to "AA" rather than
            // "BA"; 27 gives "AB" and 701 gives "ZZ".
            buf.insert(0, (char) ('A' + (index % 26)));
            index = (index / 26);
            // The stop test comes before the decrement, so an index of 0 still writes one letter.
            if (index == 0)
            {
                done = true;
            }
            index--;
        } while (!done);
        return buf.toString();
    }
}
