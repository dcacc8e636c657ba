/*
 * Holds one note for both the local database code and Firebase, which reads and writes it through
 * its public getters and setters. The folder set, the date helper and localFlag carry @Exclude, so
 * only the joined folder-name string is written for folders. The timestamp getter always yields
 * the server-time placeholder. setTagBeanList turns null into an empty set, so callers can iterate
 * the set without a null check.
 */
package com.cv.valtenix.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One note (a row of template_items). An id below 0 marks a note not stored yet. Types as for
 * CopyBean (2 = HTML). tagNameString holds the folder names joined with "||"; the folders picked
 * for the note are kept in tagBeanList, which is never null.
 * Firebase maps it by its getters (the folder set stays local); timestamp is written as the
 * server time.
 */
public class TemplateTextBean implements Serializable {

    private long id;
    private String templateText;
    private String templateTextHeader;
    private int templateTextType;
    private int color;
    private String createDate;
    private String updateDate;
    private int isDeleted;
    /**
     * Starts at 99999, the same default as clipboard items, until a sequence is set.
     */
    private int itemSequence = 99999;
    private int synced;
    private String fileId;
    private String tagNameString;
    /**
     * A HashSet relies on TagBean's id-only equals and hashCode. Adding a folder whose id is
     * already present leaves the set unchanged, even if the name differs.
     */
    private Set<TagBean> tagBeanList = new HashSet<TagBean>();
    /**
     * Filled only by setTimestamp when Firebase reads a node; no getter returns this field.
     */
    private Long timestamp;

    /** Set by ClipboardDatabase.saveTemplate. */
    @Exclude
    public boolean localFlag;

    public TemplateTextBean() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTemplateText() {
        return templateText;
    }

    public void setTemplateText(String templateText) {
        this.templateText = templateText;
    }

    public String getTemplateTextHeader() {
        return templateTextHeader;
    }

    public void setTemplateTextHeader(String templateTextHeader) {
        this.templateTextHeader = templateTextHeader;
    }

    public int getTemplateTextType() {
        return templateTextType;
    }

    public void setTemplateTextType(int templateTextType) {
        this.templateTextType = templateTextType;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    /** The update date when the note was edited, otherwise its creation date. */
    @Exclude
    public String getUpdatedOrCreateDate() {
        // An empty update date falls back to createDate, which is null if it was never set.
        return updateDate != null && updateDate.length() > 0 ? updateDate : createDate;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public int getItemSequence() {
        return itemSequence;
    }

    public void setItemSequence(int itemSequence) {
        this.itemSequence = itemSequence;
    }

    public int getSynced() {
        return synced;
    }

    public void setSynced(int synced) {
        this.synced = synced;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getTagNameString() {
        return tagNameString;
    }

    public void setTagNameString(String tagNameString) {
        this.tagNameString = tagNameString;
    }

    @Exclude
    public Set<TagBean> getTagBeanList() {
        return tagBeanList;
    }

    @Exclude
    public void setTagBeanList(Set<TagBean> tagBeanList) {
        // A null argument becomes a new empty HashSet. A non-null set is stored as given, so the
        // caller and the note share it.
        this.tagBeanList = tagBeanList != null ? tagBeanList : new HashSet<TagBean>();
    }

    /** Written as the server time, so the timestamp-ordered sync queries keep the node. */
    public Map<String, String> getTimestamp() {
        // Reads always get the placeholder map, never the stored Long; Firebase replaces the map
        // with milliseconds on the server.
        return ServerValue.TIMESTAMP;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
