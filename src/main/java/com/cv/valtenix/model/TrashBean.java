/*
 * A display holder for a trash row, used for trashed notes and clips alike and told apart by type.
 */
package com.cv.valtenix.model;

/**
 * One row of the trash list: a trashed note or clip.
 */
public class TrashBean {

    /**
     * Only NOTES is checked by getTypedesc, so any other type value is labelled as a clip.
     */
    public static final int NOTES = 1;
    public static final int CLIPBOARD = 2;

    private long id;
    private int type;
    private String title;
    private String content;
    private String date;

    public TrashBean() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** UTC "yyyy-MM-dd HH:mm:ss" of the move to the trash. */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /** The label of the item's kind. */
    public String getTypedesc() {
        // Type 2 and an unset 0 both give "Clipboard"; only 1 gives "Notes".
        return type == NOTES ? "Notes" : "Clipboard";
    }
}
