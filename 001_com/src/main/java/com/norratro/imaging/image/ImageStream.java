package com.norratro.imaging.image;

/**
 * A stream from a BinaryImage
 */
public interface ImageStream {
    /**
     * @return Most-recently-read binary word in the stream
     */
    int getMostRecentWord();

    /**
     * @return Current stream index.
     * A negative value indicates a position before image-start
     */
    int getPixel();

    /**
     * @return Width of image in pixels
     */
    int getWidth();

    int getHeight();

    int getX();

    int getY();

    /**
     * @return Colour index of the current word
     */
    int getColourIndex();

    /**
     * Reads the next word and advances the position by one.
     */
    public int nextWord();

    public int moveToPixel(int x, int y);

    /**
     * Moves to a row-major sample index (x + y * width). A negative index means before the image
     * start.
     */
    public int moveToPixel(int sample);

    /**
     * @return Word-size in bits for stream
     */
    int getWordSize();
    
    public void rewind();
}
