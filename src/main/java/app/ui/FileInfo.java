/*
 * Five string fields describing one file, which callers read and write directly.
 */
package app.ui;

public final class FileInfo {
    public String fileId;
    public String fileName;
    public String transferName;
    public String orgFileNameWithPath;
    public String fileNameWithPath;

    /**
     * Starts every field as an empty string, so none is null.
     */
    public FileInfo() {
        fileId = "";
        fileName = "";
        orgFileNameWithPath = "";
        fileNameWithPath = "";
        transferName = "";
    }

    /**
     * Stores each argument as given, with no null check.
     */
    public FileInfo(String fileId, String fileName, String transferName, String orgFileNameWithPath, String fileNameWithPath) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.transferName = transferName;
        this.orgFileNameWithPath = orgFileNameWithPath;
        this.fileNameWithPath = fileNameWithPath;
    }
}
