/*
 * Shows MenuItemModel rows in a RecyclerView, one inflated item_menu view per row filled with the
 * item's icon and title. A Holder caches the two child views so binding skips repeated lookups.
 * Each bind installs a click handler that passes the row's id to the MenuClickListener given at
 * construction.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.shark.black.R;
import com.zenvizo.xtreamproiptv.models.MenuItemModel;

import java.util.ArrayList;

import app.ui.listener.MenuClickListener;

/** The account menu's rows (icon and title); a tap reports the row's item id to the listener. */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.Holder> {
    private final Context context;
    private final ArrayList<MenuItemModel> items;
    private final MenuClickListener listener;

    public MenuAdapter(Context context, ArrayList<MenuItemModel> items, MenuClickListener listener) {
        this.context = context;
        // The list is kept as passed, not copied, so later changes to it appear only after the
        // owner calls a notify method.
        this.items = items;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params from parent while
        // RecyclerView does the attaching.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        MenuItemModel item = items.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.title.setText(item.getTitle());
        // The lambda captures the item rather than the position, so a recycled holder reports the
        // id of the row it was last bound to.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item.getId()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.ivIcon);
            title = view.findViewById(R.id.tvTitle);
        }
    }
}
