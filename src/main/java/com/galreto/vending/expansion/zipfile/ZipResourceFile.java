package com.galreto.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An expansion file read as a zip whose entries are stored uncompressed, so each entry can be
 * handed to a player as a slice of the file.
 */
public class ZipResourceFile {

    private final File file;
    private final ZipFile zip;

    public ZipResourceFile(String zipFileName) throws IOException {
        file = new File(zipFileName);
        zip = ZipFile.builder().setFile(file).get();
    }

    /**
     * Returns a descriptor over the entry's bytes in the file, or null when there is no such entry.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws FileNotFoundException {
        ZipArchiveEntry entry = zip.getEntry(assetPath);
        if (entry == null) {
            return null;
        }
        // Each call opens a new descriptor on the whole file, and the caller closes it.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The data offset skips the entry's local header. The size is the uncompressed one, so it
        // matches the bytes in the file only for stored entries.
        return new AssetFileDescriptor(pfd, entry.getDataOffset(), entry.getSize());
    }
}
