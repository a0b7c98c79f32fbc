/*
 * Supplies a popup list with one text row per option. It reuses the row view the list hands back,
 * or inflates option_item when there is none. Item ids are the options' own ids, not their
 * positions.
 */
package com.lorlatia.mathgame.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlatia.mathgame.Classes;
import com.lorlatia.mathgame.R;

import java.util.List;

/**
 * Rows of a ListPopupWindow menu, one title per OptionItem. Callers read the clicked item by
 * position from their own list.
 */
public class OptionsMenuAdapter extends BaseAdapter {

    Context context;
    List<Classes.OptionItem> items;

    public OptionsMenuAdapter(Context context, List<Classes.OptionItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The option's own id, so a click handler given an id receives this value, not the index.
        return items.get(position).getID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // convertView is a row the list is recycling; only its title needs replacing.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.option_item, parent, false);
        }
        TextView optionTitle = view.findViewById(R.id.optionTitle);
        optionTitle.setText(items.get(position).getTitle());
        return view;
    }
}
