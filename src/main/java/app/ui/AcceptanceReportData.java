/*
 * A plain data holder with three public lists that callers fill and read directly, without any
 * logic.
 */
package app.ui;

import java.util.List;

/**
 * The parsed acceptance report definition: the drivers to choose from, the vehicles and the groups
 * of elements to check.
 */
public final class AcceptanceReportData {
    public List<DirEntry> drivers;
    public List<FileEntry> vehicles;
    public List<ReportSetting> settings;
}
