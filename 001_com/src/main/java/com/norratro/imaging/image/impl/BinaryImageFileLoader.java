/*
 * Declares the .bif binary image file type with priority 9999. It loads each such file as one
 * image section from its first byte through BinaryImageDefault.loadFromFile.
 */
package com.norratro.imaging.image.impl;

import com.norratro.imaging.image.BinaryImage;

import java.io.File;
import java.io.IOException;

import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;

public class BinaryImageFileLoader implements FileLoader<BinaryImage> {

    private static final FileType FILE_TYPE = new FileTypeDefault(
        FileTypeDefault.ext("Binary Image file", ".bif"));
    
    @Override
    public int priority() {
        return 9999;
    }

    @Override
    public FileType getFileType() {
        return FILE_TYPE;
    }

    @Override
    public BinaryImage load(File f) throws IOException {
        return BinaryImageDefault.loadFromFile(f);
    }

}
