/*
 * Carries the outcome of reading a form back to the caller. The no-argument constructor leaves
 * every field null or false, for callers that only set showError. The four-argument constructor
 * fills the JSON and attachment fields and leaves showError false.
 */
package app.ui;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The result of reading a filled-in form. OrdersHelper only reports through showError whether a
 * required value is missing; the acceptance report also carries the report JSON, the files of the
 * report itself and of its elements, and the group states kept for the memo file.
 */
public final class BuildResult {
    /**
     * No constructor sets this flag, so it stays false until a caller assigns it directly.
     */
    public boolean showError;
    public JSONObject json;
    public List<AttachmentItem> rootAttachments;
    public List<AttachmentItem> elementAttachments;
    public JSONArray groupsJson;

    public BuildResult() {
    }

    public BuildResult(JSONObject json, List<AttachmentItem> rootAttachments, List<AttachmentItem> elementAttachments, JSONArray groupsJson) {
        this.json = json;
        this.rootAttachments = rootAttachments;
        this.elementAttachments = elementAttachments;
        this.groupsJson = groupsJson;
    }

    /**
     * The getters return the stored references as they are, so changes made to a returned list or
     * JSON object are seen by every holder of this result.
     */
    public final JSONObject getJson() {
        return json;
    }

    public final List<AttachmentItem> getRootAttachments() {
        return rootAttachments;
    }

    public final List<AttachmentItem> getElementAttachments() {
        return elementAttachments;
    }

    public final JSONArray getGroupsJson() {
        return groupsJson;
    }
}
