/*
 * A serializable folder record whose identity is its database tag id alone.
 */
package com.cv.valtenix.model;

import java.io.Serializable;

/**
 * One folder (a row of item_tag). Equal when the tag ids are equal, so sets of tags loaded at
 * different times can be compared.
 */
public class TagBean implements Serializable {

    private long tagId;
    private String tagName;
    private String settings;
    private String color;
    private int deleted;

    public TagBean() {
    }

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    @Override
    public boolean equals(Object o) {
        // Name, colour, settings and the deleted flag are ignored. A renamed copy of folder id 5
        // still equals the old copy with id 5.
        return o instanceof TagBean && ((TagBean) o).tagId == tagId;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, the same way Long.hashCode does. Ids that
        // differ only above bit 31 still hash differently, and equal ids give equal hashes as
        // equals requires.
        return (int) (tagId ^ (tagId >>> 32));
    }
}
