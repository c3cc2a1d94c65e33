/*
 * Writes a zip archive entry by entry. The constructor opens a ZipOutputStream on the file,
 * addFile and addStream append entries, and addWatchListItem bundles one watch-list item's photos
 * and note into a folder. close() must be called to finish the archive. Errors are printed and
 * reported as false or a lower count, never thrown. If opening fails, zip stays null and every add
 * returns false.
 */
package com.misalia.messefrankfurt.utils;

import android.content.Context;
import android.text.TextUtils;

import com.misalia.messefrankfurt.model.WatchListItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private static final int BUFFER_SIZE = 2048;

    /**
     * Null before create succeeds and after close; every add checks it.
     */
    private ZipOutputStream zip;

    public ZipUtil(File newZip) {
        create(newZip);
    }

    /**
     * The createNewFile result is ignored; FileOutputStream truncates any existing file, so the
     * archive always starts empty.
     */
    public void create(File newZip) {
        try {
            newZip.createNewFile();

            FileOutputStream outputStream = new FileOutputStream(newZip);
            zip = new ZipOutputStream(new BufferedOutputStream(outputStream));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling zip makes a second close a no-op and makes later adds return false.
     */
    public void close() {
        try {
            if (zip != null) {
                zip.close();
                zip = null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file throws in FileInputStream and is caught, giving false. On success addStream
     * has already closed the stream; otherwise it is closed here.
     */
    public boolean addFile(File fileToAdd, String zipEntryName) {
        try {
            if (zip != null && fileToAdd != null && zipEntryName != null) {
                FileInputStream inputStream = new FileInputStream(fileToAdd);
                BufferedInputStream buffer =
                        new BufferedInputStream(inputStream, BUFFER_SIZE);
                boolean added = addStream(buffer, zipEntryName);
                if (!added) {
                    buffer.close();
                }
                return added;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * putNextEntry closes any previous entry, so calls can follow one another. A duplicate entry
     * name makes ZipOutputStream throw a ZipException, which is caught and returns false.
     */
    public boolean addStream(InputStream inputStream, String zipEntryName) {
        try {
            if (zip != null && inputStream != null && zipEntryName != null) {
                byte data[] = new byte[BUFFER_SIZE];

                ZipEntry entry = new ZipEntry(zipEntryName);
                zip.putNextEntry(entry);

                int count;
                while ((count = inputStream.read(data, 0, BUFFER_SIZE)) != -1) {
                    zip.write(data, 0, count);
                }
                inputStream.close();
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns how many entries were written. Photos are numbered by the running count, not by list
     * position. Example: with three photos where the second has no file, the entries are
     * title_01.jpg and title_02.jpg, and a note then makes the count 3. The note is only added
     * when the item has photos.
     */
    public int addWatchListItem(Context context, String rootFolder, WatchListItem item) {
        int addedCount = 0;

        List<String> photos = item.getPhotos();
        if (photos != null && photos.size() > 0) {
            // Add photos
            String baseName = item.getDisplayTitle();
            for (String media : photos) {
                // Filename structure: rootFolder/title/title_NN.jpg, numbered by added photos
                String zipEntryName =
                        String.format("%s/%s/%s_%02d.jpg", rootFolder, baseName, baseName, addedCount + 1);
                File imageFile = FileUtils.getImageFile(context, media);
                if (imageFile != null && addFile(imageFile, zipEntryName)) {
                    addedCount++;
                }
            }
            // Add note
            String note = item.getNote();
            if (!TextUtils.isEmpty(note)) {
                String zipEntryName = String.format("%s/%s/%s.txt", rootFolder, baseName, baseName);
                InputStream inputStream = new ByteArrayInputStream(note.getBytes());
                if (addStream(inputStream, zipEntryName)) {
                    addedCount++;
                }
            }
        }
        return addedCount;
    }

}
