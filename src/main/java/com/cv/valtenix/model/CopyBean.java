/*
 * Holds one clipboard item for both the local database code and Firebase Realtime Database, which
 * reads and writes it through its public getters and setters. Helpers marked @Exclude are kept out
 * of the stored node. The timestamp getter always hands Firebase the server-time placeholder,
 * never the stored field.
 */
package com.cv.valtenix.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.Map;

/**
 * One clipboard item (a row of copy_items). Item types: 1 plain text, 2 HTML, 3 from a URI,
 * 4 sample. Dates are UTC "yyyy-MM-dd HH:mm:ss" strings: createDate is the update_date column,
 * updateDate the extra_info column. isDeleted: 0 active, 1 trash, 2 expired.
 * Firebase maps it by its getters; timestamp is written as the server time.
 */
public class CopyBean implements Serializable {

    private long id;
    private String copyText;
    private int copyItemType;
    private int color;
    private String createDate;
    private String updateDate;
    private int isDeleted;
    /**
     * Starts at 99999 rather than 0, so an item whose sequence was never set compares above any
     * item with a smaller explicit sequence.
     */
    private int itemSequence = 99999;
    private int synced;
    /**
     * Filled only through setTimestamp when Firebase reads a node back; no getter returns this
     * field.
     */
    private Long timestamp;

    public CopyBean() {
    }

    /**
     * Id, colour, dates and flags keep their defaults (0 or null) until they are set.
     */
    public CopyBean(String copyText, int copyItemType) {
        this.copyText = copyText;
        this.copyItemType = copyItemType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCopyText() {
        return copyText;
    }

    public void setCopyText(String copyText) {
        this.copyText = copyText;
    }

    public int getCopyItemType() {
        return copyItemType;
    }

    public void setCopyItemType(int copyItemType) {
        this.copyItemType = copyItemType;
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

    /** The update date when the item was edited, otherwise its creation date. */
    @Exclude
    public String getUpdatedOrCreateDate() {
        // An empty string counts as no update. updateDate "" returns createDate, which is itself
        // null if it was never set.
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

    /** Written as the server time, so the timestamp-ordered sync queries keep the node. */
    public Map<String, String> getTimestamp() {
        // The getter's type differs from the Long setter. Writes carry the placeholder map, and
        // reads deliver the resolved milliseconds to setTimestamp.
        return ServerValue.TIMESTAMP;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
