/*
 * Keeps every added audio item in allItems and shows the matching subset in shownItems, which
 * alone drives getCount, getItem and getView. The last filter text is kept so addAll reapplies it,
 * and each change ends with notifyDataSetChanged.
 */
package com.raltarix.mp3cutter.soundfile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltarix.mp4cutter.R;
import com.raltarix.mp4cutter.utils.ViewUtils;

import java.util.ArrayList;

/**
 * Grid of audio files, each cell with its display name. searchFilter narrows the shown items to
 * the names that hold the text.
 */
public class SelectAudioAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<AudioBean> allItems = new ArrayList<>();
    /**
     * Subset of allItems in the same order; grid positions index this list.
     */
    private final ArrayList<AudioBean> shownItems = new ArrayList<>();
    /**
     * Last text given to searchFilter, reapplied by addAll.
     */
    private String filter = "";

    public SelectAudioAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addAll(ArrayList<AudioBean> items) {
        allItems.addAll(items);
        searchFilter(filter);
    }

    public void clear() {
        allItems.clear();
        shownItems.clear();
        notifyDataSetChanged();
    }

    public void searchFilter(String text) {
        filter = text;
        shownItems.clear();
        for (AudioBean item : allItems) {
            // Case-blind substring match on displayName; an item whose displayName is null never
            // matches.
            if (ViewUtils.containsIgnoreCase(item.displayName, text)) {
                shownItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public AudioBean getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so they shift when the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled cell when one is given.
        View cell = convertView != null ? convertView : inflater.inflate(R.layout.item_media, parent, false);
        ((TextView) cell.findViewById(R.id.tvName)).setText(shownItems.get(position).displayName);
        return cell;
    }
}
