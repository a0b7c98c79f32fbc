/*
 * Builds the drawer rows from PanelItems: each row shows its icon string and title, and a tap
 * passes the item's id, not its position, to the listener. The context must be the MainActivity,
 * whose showDot flag is read at bind time. A change to the flag shows only after the rows are
 * bound again.
 */
package com.lorlatia.mathgame.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlatia.mathgame.Classes;
import com.lorlatia.mathgame.MainActivity;
import com.lorlatia.mathgame.R;

import java.util.List;

/**
 * Drawer menu rows: icon string and title. The other-apps item (id 13) shows a dot while
 * MainActivity.showDot is set.
 */
public class PanelAdapter extends RecyclerView.Adapter<PanelAdapter.PanelHolder> {

    public static final int APPS_ITEM_ID = 13;

    Context context;
    List<Classes.PanelItem> items;
    /**
     * Receives the id of the tapped item rather than its row index.
     */
    OnPanelClickListener listener;

    public interface OnPanelClickListener {
        void onItemClick(int id);
    }

    public PanelAdapter(Context context, List<Classes.PanelItem> items, OnPanelClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    class PanelHolder extends RecyclerView.ViewHolder {
        TextView icon, title;
        View dot;

        PanelHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.panelIcon);
            title = itemView.findViewById(R.id.panelTitle);
            dot = itemView.findViewById(R.id.panelDot);
        }
    }

    @Override
    public PanelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.panel_item, parent, false);
        return new PanelHolder(view);
    }

    @Override
    public void onBindViewHolder(PanelHolder holder, int position) {
        // final so the click handler below can capture the item and report its id.
        final Classes.PanelItem item = items.get(position);

        // iconStringId is a string resource, resolved here to the text the icon view shows.
        holder.icon.setText(context.getString(item.getIconStringId()));
        holder.title.setText(item.getTitle());

        // Only the row with APPS_ITEM_ID can show the dot. Every other row hides it, which also
        // clears the dot from a recycled holder.
        boolean showDot = item.getId() == APPS_ITEM_ID && ((MainActivity) context).showDot;
        holder.dot.setVisibility(showDot ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
