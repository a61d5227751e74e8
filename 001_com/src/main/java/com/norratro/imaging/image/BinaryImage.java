package com.norratro.imaging.image;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.tornetro.properties.change.Immutable;

/**
 * A 2D image of binary data.
 */
public interface BinaryImage extends Immutable {
    
    /**
     * @return Implementation of this image, e.g. ByteBuffer-backed
     * or native image-file backed
     */
    ByteBuffer getBuffer();
    
    /**
     * IDs for storage of binary image data
     * -- This one contains a BinaryImage
     */
    public static final String STORAGE_KEY = "IMAGE_STORE";
    /**
     * A plain Object equals only itself, so this key cannot collide with any other key.
     */
    public static final Object StorageKey = new Object();
    
    /**
     * @return Stream on this image.
     * Stream can be used for processing the image (from top-left)
     * or seeking individual pixels
     */
    ImageStream createStream();

    /**
     * Converts to a buffered image
     * @return Buffered image with this image in image from top-left
     */
    BufferedImage toBufferedImage();

    /**
     * Image size in pixels.
     */
    int getWidth();

    int getHeight();

}
