/*
 * Shows each NavigationItem's title as a row and keeps one selected position, where -1 means none.
 * Tapping a row that isn't already selected calls selectIndex, which rebinds every row so the
 * highlight moves. It then passes the item's action and position to the callback. Every row is
 * bound again after each change, so the click listener and background always match the current
 * indexSelected.
 */
package com.garterio.garterio.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garterio.garterio.NavigationMenuCallback;
import com.garterio.garterio.R;
import com.garterio.garterio.util.NavigationItem;

import java.util.List;

public class NavigationMenuAdapter extends RecyclerView.Adapter<NavigationMenuAdapter.ViewHolder> {
    private List<NavigationItem> list;
    private NavigationMenuCallback callback;

    /**
     * Position of the highlighted row; -1 in the constructor, so no row starts highlighted.
     */
    private int indexSelected;

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView textView;


        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.txtItemTitle);

        }
    }

    public NavigationMenuAdapter(List<NavigationItem> list, NavigationMenuCallback callback) {
        this.list = list;
        this.callback = callback;
        indexSelected = -1;
    }

    @Override
    public NavigationMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.navigation_row, parent, false);
        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final NavigationItem item = list.get(position);
        holder.textView.setText(item.getTitle());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row that is already selected does nothing, so the callback never
                // fires twice in a row for the same position.
                if(indexSelected!= position) {
                    selectIndex(position);
                    if(callback!=null){
                        callback.navigationItemSelected(item.getAction(),position);
                    }
                }
            }
        });

        // Both branches set a colour because a recycled holder keeps the background from the row
        // it showed before.
        if(position==indexSelected){
            holder.itemView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.navigation_menu_item_background_color));
        }else{
            holder.itemView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Any position, including -1 to clear the highlight, is taken without a range check.
     * notifyDataSetChanged rebinds every row, so all backgrounds are redrawn.
     */
    public void selectIndex(int position){
        this.indexSelected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public int getSelectedIndex() {
        return indexSelected;
    }
}
