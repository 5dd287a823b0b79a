/*
 * Unlike the library's own popup window, show builds a new PopupMenu each time and reports an
 * item's insertion place as pos; a listener must be set before an item is chosen.
 */
package net.londatiga.android;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for QuickAction: a popup of action items over android.widget.PopupMenu. A chosen item
 * is reported with its place in the order added and its action id.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final List<ActionItem> items = new ArrayList<>();
    private OnActionItemClickListener listener;

    public QuickAction(Context context) {
        this.context = context;
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        for (int pos = 0; pos < items.size(); pos++) {
            ActionItem item = items.get(pos);
            popup.getMenu().add(0, item.actionId, pos, item.title).setIcon(item.icon);
        }
        popup.setOnMenuItemClickListener((MenuItem menuItem) -> {
            listener.onItemClick(this, menuItem.getOrder(), menuItem.getItemId());
            return true;
        });
        popup.show();
    }
}
