/*
 * Plain mutable record for one upload: every field is public and stays null or false until set.
 */
package app.ui;

/**
 * A file to upload with an acceptance report: the group id and element id it belongs to (null for
 * the report's own files), its name and path, and whether the file is deleted after the upload.
 */
public final class AttachmentItem {
    public String id;
    public String id2;
    public String fileName;
    public String fileNameWPath;
    public boolean deleteAttachment;
}
