/*
 * Extends the drawer library's item to remember its title and, for folder rows, the folder behind
 * it. Both constructors set the visible name and icon through the item's builder methods.
 */
package com.cv.valtenix.model;

import android.graphics.drawable.Drawable;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

/**
 * A row of the navigation drawer: a fixed entry (title and icon, identified by withIdentifier)
 * or a folder row that also carries its TagBean. Folder rows keep the identifier the drawer
 * assigns (negative), so they never match the fixed identifiers.
 */
public class IDrawerBeen extends PrimaryDrawerItem {
    private String title;
    private TagBean folderBeen;

    public IDrawerBeen(String title, Drawable icon) {
        this.title = title;
        withName(title);
        withIcon(icon);
    }

    public IDrawerBeen(TagBean folderBeen, String title, Drawable icon) {
        // Delegates to the two-argument constructor, so folder rows get their name and icon set
        // the same way as fixed entries.
        this(title, icon);
        this.folderBeen = folderBeen;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The folder of a folder row; null for the fixed entries.
     */
    public TagBean getFolderBeen() {
        return folderBeen;
    }
}
