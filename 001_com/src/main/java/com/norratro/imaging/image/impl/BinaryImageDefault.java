/*
 * Holds a width-by-height image of 16-bit samples, stored row by row from the top-left and read as
 * little-endian shorts. It saves to and loads from a channel as a section: big-endian int section
 * id, section length, version, width and height, then the sample bytes. Streams, statistics and
 * the AWT conversion each read through their own read-only view, so they share the bytes without
 * moving this image's buffer position.
 */
package com.norratro.imaging.image.impl;

import com.norratro.imaging.image.BinaryImage;
import com.norratro.imaging.image.ImageStream;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Implementation of simple binary image format
 */
public class BinaryImageDefault implements BinaryImage {

    /**
     * The buffer should hold w*h two-byte samples. Rewinding matters because createStream's view
     * starts at the current position. A null buffer gives a placeholder whose fields copyFrom
     * fills later.
     */
    public BinaryImageDefault(ByteBuffer buffer, int w, int h) {
        this.w = w;
        this.h = h;
        this.buffer = buffer;
        if(buffer != null)
            buffer.rewind();
    }

    /**
     * Sample (x, y) sits at short index x + y*w.
     */
    ByteBuffer buffer;
    int w;
    int h;

    public static BinaryImageDefault subtract(BinaryImageDefault a, BinaryImageDefault b) {
        return combine(a, b, false);
    }

    public static BinaryImageDefault add(BinaryImageDefault a, BinaryImageDefault b) {
        return combine(a, b, true);
    }

    /**
     * Samples are read in step from rewound views, summed or subtracted as ints, and written to a
     * fresh buffer, so both inputs are left untouched. For example, 100 minus 250 gives -150,
     * which is stored as 0.
     */
    public static BinaryImageDefault combine(BinaryImageDefault a, BinaryImageDefault b, boolean add) {
        if (a.getVersion()!=b.getVersion()
         || a.getWidth()!=b.getWidth()
         || a.getHeight()!=b.getHeight()) {
            throw new IllegalArgumentException("Images must match width, height and version");
        }

        int w = a.getWidth();
        int h = a.getHeight();

        ByteBuffer buffer_x = ByteBuffer.allocate(w * h * 2);
        // The order must be set before asShortBuffer, because the short view keeps the byte order
        // in force when it is made.
        buffer_x.order(ByteOrder.LITTLE_ENDIAN);

        ShortBuffer shorts_x = buffer_x.asShortBuffer();

        ByteBuffer buffer_a = a.getBuffer();
        buffer_a.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shorts_a = buffer_a.asShortBuffer();
        ByteBuffer buffer_b = b.getBuffer();
        buffer_b.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shorts_b = buffer_b.asShortBuffer();

        while(shorts_a.hasRemaining()) {
            short value_a = shorts_a.get();
            short value_b = shorts_b.get();
            int value;
            if (add)
                value = value_a + value_b;
            else
                value = value_a - value_b;

            //Limit image at 0
            if (value<0)
                value = 0;

            short word = (short)value;
            shorts_x.put(word);
        }

        BinaryImageDefault x = new BinaryImageDefault(buffer_x, w, h);
        return x;
    }

    /**
     * Takes the other image's fields by reference, so both images then share one backing buffer.
     */
    public void copyFrom(BinaryImageDefault other) {
        this.w = other.w;
        this.h = other.h;
        this.buffer = other.buffer;
    }

    public static BinaryImageDefault loadFromFile(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        BinaryImageDefault image = loadFromChannel(fis.getChannel());
        fis.close();
        return image;
    }
    
    /**
     * Reads five header ints in turn through one four-byte buffer and checks each one, then reads
     * exactly w*h*2 sample bytes. A bad field or an early end of stream raises IOException. A 640
     * by 480 image needs section length 12 + 614400 = 614412.
     */
    public static BinaryImageDefault loadFromChannel(ReadableByteChannel channel) throws IOException {
        // A freshly allocated buffer is big-endian, so the header ints are read big-endian even
        // though the samples are little-endian.
        ByteBuffer i_buffer = ByteBuffer.allocate(4);
        
        i_buffer.clear();
        
        // A read may return fewer bytes than asked, so it repeats until all four bytes are in; a
        // return of -1 means end of stream.
        while(i_buffer.hasRemaining()) {
            if (channel.read(i_buffer) < 0) throw new IOException("Unexpected end of stream");
        }
        
        int section_id = i_buffer.getInt(0);
        if (section_id != SECTION_ID)                        
            throw new IOException("This section is not a BinaryImageDefault - " 
                    + "should have section id " + SECTION_ID 
                    + ", actually has section id " + section_id);
        
        i_buffer.clear();
        
        while(i_buffer.hasRemaining()) {
            if (channel.read(i_buffer) < 0) throw new IOException("Unexpected end of stream");
        }
                
        int section_length = i_buffer.getInt(0);
        // Twelve bytes cover the version, width and height that follow.
        if(section_length < 12)
            throw new IOException("BinaryImageDefault section must have length "
                    + "at least 12, encountered " + section_length);
        
        i_buffer.clear();
        
        while(i_buffer.hasRemaining()) {
            if (channel.read(i_buffer) < 0) throw new IOException("Unexpected end of stream");
        }
        
        int version = i_buffer.getInt(0);
        if (version!=0)
            throw new IOException("Unknown binary image version");
        
        i_buffer.clear();
        
        while(i_buffer.hasRemaining()) {
            if (channel.read(i_buffer) < 0) throw new IOException("Unexpected end of stream");
        }
        
        int w = i_buffer.getInt(0);
        
        i_buffer.clear();
        
        while(i_buffer.hasRemaining()) {
            if (channel.read(i_buffer) < 0) throw new IOException("Unexpected end of stream");
        }        
        
        int h = i_buffer.getInt(0);
        
        int depth = 2;
        
        if(w < 0 || h < 0)
            throw new IOException("BinaryImageDefault has invalid dimensions, width " 
                  + w + ", height " + h);
        
        // This is done in long so that width times height cannot overflow before the comparison.
        long expected_section_length = 4L + 4 + 4 + ((long) w * h * depth);
        
        if(section_length != expected_section_length)
            throw new IOException("BinaryImageDefault section has length " 
                  + section_length + ", but width " + w + ", height " + h 
                  + ", depth " + depth + " indicates we should have length " 
                  + expected_section_length);
        
        System.out.println(w + "x" + h + ", ver. " + version);
        
        // section_length is an int that has just matched 12 + w*h*2, so this int product cannot
        // overflow.
        ByteBuffer buffer = ByteBuffer.allocate(w * h * depth);
        
        while(buffer.hasRemaining())
        {
            if (channel.read(buffer) < 0) throw new IOException("Unexpected end of stream");
        }
        
        // The fill left the position at the end; the constructor rewinds it.
        BinaryImageDefault image = new BinaryImageDefault(buffer, w, h);
        return image;
    }
    
    public static final int SECTION_ID = 1;
    
    public static void saveToFile(File f, BinaryImageDefault image) throws IOException {
        FileOutputStream fos = new FileOutputStream(f);
                
        saveToChannel(fos.getChannel(), image);
        
        fos.close();
    }
    
    /**
     * Writes the layout loadFromChannel reads: big-endian header ints through one four-byte
     * buffer, then the sample bytes from a read-only view.
     */
    public static void saveToChannel(WritableByteChannel channel, BinaryImageDefault image) throws IOException {
        ByteBuffer i_buffer = ByteBuffer.allocate(4);
        
        i_buffer.clear();
        // The absolute putInt leaves the position at zero, so the loop runs until all four bytes
        // are written, even when write takes several calls.
        i_buffer.putInt(0, SECTION_ID);
        while(i_buffer.hasRemaining()) {
            channel.write(i_buffer);
        }
                
        ByteBuffer buffer = image.getBuffer();    
        i_buffer.clear();
        // The view is rewound, so remaining covers all sample bytes; adding the 12 header bytes
        // gives the length loadFromChannel checks.
        i_buffer.putInt(0, 4 + 4 + 4 + buffer.remaining());
        while(i_buffer.hasRemaining()) {
            channel.write(i_buffer);
        }    
                       
        i_buffer.clear();
        i_buffer.putInt(0, image.getVersion());
        while(i_buffer.hasRemaining()) {
            channel.write(i_buffer);
        }    
        
        i_buffer.clear();
        i_buffer.putInt(0, image.getWidth());
        while(i_buffer.hasRemaining()) {
            channel.write(i_buffer);
        }    
        
        i_buffer.clear();
        i_buffer.putInt(0, image.getHeight());
        while(i_buffer.hasRemaining()) {
            channel.write(i_buffer);
        }
        
        while(buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    @Override
    public ImageStream createStream() {        
        // Each stream has its own view, so streams advance independently.
        ByteBuffer r_buffer = buffer.asReadOnlyBuffer();
        r_buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        return new BinaryImageDefaultStream(r_buffer.asShortBuffer());
    }

    /**
     * index counts the words read. x and y come from index - 1, so they name the word last
     * returned by nextWord.
     */
    class BinaryImageDefaultStream implements ImageStream {

        @Override
        public int getColourIndex() {
            return 0;
        }

        @Override
        public int getHeight() {
            return h;
        }

        @Override
        public int getMostRecentWord() {
            return word;
        }

        @Override
        public int getPixel() {
            return index;
        }

        @Override
        public int getWidth() {
            return w;
        }

        @Override
        public int getWordSize() {
            return 16;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        /**
         * With width 4, (2, 1) becomes sample 2 + 1*4 = 6.
         */
        @Override
        public int moveToPixel(int x, int y) {
            return moveToPixel(x + (y * getWidth()));
        }

        /**
         * A non-negative sample is read at once, leaving index at sample + 1 and x, y on that
         * sample. A negative sample puts the position at the start and reports 0. A sample past
         * the limit makes position throw IllegalArgumentException.
         */
        @Override
        public int moveToPixel(int sample) {
            setIndex(sample);
            if (sample < 0)
            {
                data.position(0);
                this.word = 0;
            }
            else
            {
                data.position(sample);
                nextWord();
            }
            
            return word;
        }

        @Override
        public int nextWord() {
            // The short is sign-extended, so stored values from 32768 up come back negative.
            // Reading past the end throws BufferUnderflowException.
            word = data.get();
            setIndex(index + 1);
            return word;
        }

        /**
         * Resets the position and count as at construction; the last word is kept.
         */
        @Override
        public void rewind() {
            data.rewind();
            setIndex(0);
        }
        
        private int index;
        
        private int x;
        private int y;
        
        private void setIndex(int index) {
            this.index = index;
            fromIndex();
        }
        
        /**
         * Java truncates toward zero, so index 6 with width 4 gives x 1, y 1, and index 0 gives x
         * -1, y 0 for widths above 1. A width of zero throws ArithmeticException.
         */
        private void fromIndex()
        {
            x = (index-1) % w;
            y = (index-1) / w;            
        }
        
        private ShortBuffer data;
        private int word;
                
        public BinaryImageDefaultStream(ShortBuffer data) {
            this.data = data;
            setIndex(0);
        }
        
    }

    public Vec stats()
    {
        return stats(0, 0, -1, -1, -1);
    }
    
    /**
     * subpixel grid 2x2. Value means which pixel in array. -1 means not used
     *  0 1
     *  2 3
     */
    public Vec stats(int region_x, int region_y, int region_w, int region_h, int subpixel)
    {
        // Returns the mean as x and the population standard deviation as y, from one pass of sum
        // and sum of squares. An empty selection gives (0, 0).
        ImageStream stream = createStream();
        
        // A value of -1 means the full width or height.
        if (region_w == -1) region_w = w;
        if (region_h == -1) region_h = h;
        
        if (region_x < 0 || region_y < 0 || region_x + region_w > w || region_y + region_h > h)
            throw new IllegalArgumentException("Specified region outside of image");
        
        if (subpixel < -1 || subpixel > 3)
            throw new IllegalArgumentException("subpixel must be from -1 to 3 inclusive");
        
        // Subpixel picks one cell of each 2x2 block by parity. For example, 1 means 1 % 2 = 1, so
        // odd x, and 1 / 2 = 0, so even y. For -1 the check below ignores these flags.
        boolean wantLocalX0 = (0 == (subpixel % 2));
        boolean wantLocalY0 = (0 == (subpixel / 2));
        
        double sum = 0;
        double sqrsum = 0;
        
        int n = 0;
        
        // Every sample is read, even outside the region, so the stream stays in step with x and y.
        for(int y = 0; y < h; y++) {
            for(int x = 0; x < w; x++) {
                
                double value = stream.nextWord();
                
                if(x < region_x || x >= region_x + region_w
                || y < region_y || y >= region_y + region_h)
                    continue;
                
                boolean localX0 = (0 == (x % 2));
                boolean localY0 = (0 == (y % 2));
                            
                if(subpixel != -1 && (localX0 != wantLocalX0 || localY0 != wantLocalY0))
                    continue;
                
                sum += value;
                sqrsum += (value * value);
                
                n++;
            }
        }
        
        if(n == 0)
            return Vecs.xy(0.0, 0.0);
        
        
        double mean = sum / n;
        // For samples 2 and 4, the mean is 3 and the mean of squares is 10, so sd = sqrt(10 - 9) =
        // 1.
        double sd = Math.sqrt((sqrsum / n) - (mean * mean));
        
        
        return Vecs.xy(mean, sd);
    }
    
    @Override
    public int getWidth() {
        return w;
    }

    @Override
    public int getHeight() {
        return h;
    }

    public int getVersion() {
        return 0;
    }

    @Override
    public ByteBuffer getBuffer() {
        // Each call gives a fresh rewound read-only view, so callers can neither change the
        // samples nor move this image's position.
        ByteBuffer r_buffer = buffer.asReadOnlyBuffer();
        r_buffer.order(ByteOrder.LITTLE_ENDIAN);
        r_buffer.rewind();
        return r_buffer;
    }

    @Override
    public BufferedImage toBufferedImage() {
        BufferedImage bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        ImageStream stream = createStream();
        
        int alpha = 0xFF000000;
        
        for(int y = 0; y < h; y++) {
            for(int x = 0; x < w; x++) {
                // Negative words become black. Other words keep bits 2 to 9, so 600 becomes 600
                // >>> 2 = 150, and that grey level is written to red, green and blue.
                int word = stream.nextWord();

                //Negative words are shown as black
                int colour = word < 0 ? 0 : (word >>> 2) & 0xff;

                bufferedImage.setRGB(x, y, alpha | (colour << 16) | (colour << 8) | (colour << 0));
            }
        }
        
        return bufferedImage;
    }
    
}
