/*
 * A plain mutable holder with no logic. A fresh instance has null text, colour 0 and a null
 * folder, so it narrows nothing until fields are set.
 */
package com.cv.valtenix.model;

/**
 * What the clip and note lists are narrowed to: a text, a colour (0 = any) and a folder
 * (null = any).
 */
public class SearchCriteriaBean {

    private String searchText;
    private int color;
    /**
     * A boxed Long, so null can stand for any folder, which a primitive long could not express.
     */
    private Long tagId;
    /**
     * Kept beside tagId for display; nothing here ties the name to the id.
     */
    private String tagName;

    public SearchCriteriaBean() {
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
