package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for QuickAction's item: an action id, a title and an icon.
 */
public class ActionItem {
    final int actionId;
    final String title;
    final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }
}
