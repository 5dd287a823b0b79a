/*
 * Holds every added video in allItems and shows the matching subset in shownItems, which alone
 * drives getCount, getItem and getView. Matching uses the file name taken from sdcardPath, not
 * title; the last filter is kept so addAll reapplies it, and each change calls
 * notifyDataSetChanged.
 */
package com.raltarix.mp4cutter.myvideos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltarix.mp4cutter.R;
import com.raltarix.mp4cutter.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of videos, each cell with the file name, duration and size. searchFilter narrows the shown
 * items to the file names that hold the text.
 */
public class MyVideoAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<MovieBean> allItems = new ArrayList<>();
    /**
     * Subset of allItems in the same order; grid positions index this list.
     */
    private final ArrayList<MovieBean> shownItems = new ArrayList<>();
    /**
     * Last text given to searchFilter, reapplied by addAll.
     */
    private String filter = "";

    public MyVideoAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addAll(ArrayList<MovieBean> items) {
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
        for (MovieBean item : allItems) {
            // Case-blind match on the name part of sdcardPath: "/x/Trip.mp4" matches "trip".
            if (ViewUtils.containsIgnoreCase(new File(item.sdcardPath).getName(), text)) {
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
    public MovieBean getItem(int position) {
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
        MovieBean item = shownItems.get(position);
        ((TextView) cell.findViewById(R.id.tvName)).setText(new File(item.sdcardPath).getName());
        ((TextView) cell.findViewById(R.id.tvDuration)).setText(item.duration);
        ((TextView) cell.findViewById(R.id.tvSize)).setText(item.size);
        return cell;
    }
}
