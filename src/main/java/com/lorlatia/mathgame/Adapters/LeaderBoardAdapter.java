/*
 * Binds leaderboard entries to a RecyclerView and, unless noAdd, adds one row after them whose
 * button reports onAddClick. The view type depends only on position: indices below list.size() are
 * entries and the index equal to it is the add row, so getItemCount and getItemViewType must agree
 * on that extra row. Entry taps report the holder's current adapter position to the listener. Rank
 * is drawn as position plus one, so it follows the order of list.
 */
package com.lorlatia.mathgame.Adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlatia.mathgame.ApplicationData;
import com.lorlatia.mathgame.Classes;
import com.lorlatia.mathgame.MainActivity;
import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

import java.util.List;

/**
 * Leaderboard rows: avatar, name, level, high score, and the rank on the global list (main). The
 * player's own row is marked. Unless noAdd, one add-friends row follows the entries.
 */
public class LeaderBoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns TYPE_ADD for any position at or past list.size(). When the add row
     * is shown, that is only the last position.
     */
    private static final int TYPE_ITEM = 0, TYPE_ADD = 1;

    Context context;
    List<Classes.LeaderBoard> list;
    /**
     * main shows the rank column; noAdd leaves the trailing add row out of getItemCount.
     */
    boolean main, noAdd;
    OnItemClickListener listener;
    Methods methods = new Methods();

    /**
     * Entry taps arrive as adapter positions into list; the add row's button arrives as
     * onAddClick.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);

        void onAddClick();
    }

    public LeaderBoardAdapter(Context context, List<Classes.LeaderBoard> list, boolean main, boolean noAdd, OnItemClickListener listener) {
        this.context = context;
        this.list = list;
        this.main = main;
        this.noAdd = noAdd;
        this.listener = listener;
    }

    /**
     * Caches the entry row's views once per inflated row, so binding does not search the view tree
     * again.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name, level, levelIcon, score, rank;

        ItemHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.leaderBoardImage);
            name = itemView.findViewById(R.id.leaderBoardName);
            level = itemView.findViewById(R.id.playerLevel);
            levelIcon = itemView.findViewById(R.id.playerLevelIcon);
            score = itemView.findViewById(R.id.leaderBoardScore);
            rank = itemView.findViewById(R.id.leaderBoardRank);
        }
    }

    /**
     * The add row has no views to cache; its button is looked up on each bind.
     */
    class AddHolder extends RecyclerView.ViewHolder {
        AddHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 entries and the add row, positions 0 to 2 are TYPE_ITEM and 3 is TYPE_ADD.
        return position < list.size() ? TYPE_ITEM : TYPE_ADD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_ADD) {
            return new AddHolder(inflater.inflate(R.layout.leaderboard_add_item, parent, false));
        }
        return new ItemHolder(inflater.inflate(R.layout.leaderboard_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // The add row gets its click handler on every bind. Returning here keeps the entry code
        // below from casting it to ItemHolder.
        if (viewHolder instanceof AddHolder) {
            viewHolder.itemView.findViewById(R.id.addFriendBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddClick();
                }
            });
            return;
        }

        ItemHolder holder = (ItemHolder) viewHolder;
        Classes.LeaderBoard item = list.get(position);

        // name has the form "<image>|<name>", read as LeaderBoardDialog does.
        if (item.getName().equals("")) {
            holder.name.setText(context.getString(R.string.player));
            holder.image.setImageResource(R.drawable.image_0);
        } else {
            // split takes a regex, so the bar is escaped. "3|Sam" gives image 3 and name Sam; a
            // name with no bar is shown whole with the default image.
            String[] parts = item.getName().split("\\|");
            if (parts.length > 1) {
                holder.name.setText(parts[1]);
                methods.PopulateImage(context, Integer.parseInt(parts[0]), holder.image);
            } else {
                holder.name.setText(item.getName());
                holder.image.setImageResource(R.drawable.image_0);
            }
        }

        holder.level.setText(methods.ReplaceNumber(String.valueOf(item.getLevel())));
        // The context must be the MainActivity; its GetLevelColor turns the level into a colour
        // resource for the icon text.
        holder.levelIcon.setTextColor(ContextCompat.getColor(context, ((MainActivity) context).GetLevelColor(item.getLevel())));
        holder.score.setText(methods.ReplaceNumber(String.valueOf(item.getHigh())));

        // The first row reads 1. Lists that are not main hide the rank with GONE, so it takes no
        // space.
        if (main) {
            holder.rank.setVisibility(View.VISIBLE);
            holder.rank.setText(methods.ReplaceNumber(String.valueOf(position + 1)));
        } else {
            holder.rank.setVisibility(View.GONE);
        }

        // The player's own row (token equal to ud) gets its own background.
        boolean self = item.getToken().equals(((ApplicationData) context.getApplicationContext()).ud);
        // Selection and background are set on every bind, so a recycled holder that last showed
        // the player's row loses its colour.
        holder.itemView.setSelected(self);
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, self ? R.color.color13 : R.color.white));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind, so it stays right
                // after rows move. On NO_POSITION, which comes while a row is being removed or
                // laid out, the tap is dropped.
                int adapterPosition = viewHolder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onItemClick(adapterPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One more than the entries when the add row is shown; an empty list then shows only the
        // add row.
        return noAdd ? list.size() : list.size() + 1;
    }
}
