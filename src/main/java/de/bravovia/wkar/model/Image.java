/*
 * Holds one row of the images table: its id, the thumbnail's file name and its path, set through
 * setters. Only the file name can be read back out.
 */
package de.bravovia.wkar.model;

/**
 * A row of the "images" table: a cached thumbnail's file name in imageDir.
 */
public class Image {
    private long id;
    private String filename;
    private String path;

    public void setId(long id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
