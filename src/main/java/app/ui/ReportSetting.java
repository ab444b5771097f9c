/*
 * Data holder for one report group; elements is created empty with the object and never replaced,
 * so it is never null.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * One group ("setting") of the acceptance report definition: its id, its name and the elements
 * checked under it.
 */
public final class ReportSetting {
    public String id;
    public String name;
    public final List<AttachmentNote> elements = new ArrayList<>();
}
