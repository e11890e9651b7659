package com.garterio.garterio.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.garterio.garterio.R;

import java.util.List;

/**
 * Lists languages with one switch each; the row at defaultIndexSelected is shown as the current
 * language and locked on, and at most one other row can be picked.
 */
public class ChangeLanguageAdapter extends RecyclerView.Adapter<ChangeLanguageAdapter.ViewHolder> {
    private List<String> list;
    private int indexSelected;
    private int defaultIndexSelected;

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public Switch btnSwitch;
        public TextView txtItemLanguage;
        public TextView txtItemLanguageCurrentSelected;

        public ViewHolder(View itemView) {
            super(itemView);
            btnSwitch = (Switch) itemView.findViewById(R.id.btnSwitch);
            txtItemLanguage = (TextView) itemView.findViewById(R.id.txtItemLanguage);
            txtItemLanguageCurrentSelected = (TextView) itemView.findViewById(R.id.txtItemLanguageCurrentSelected);
            txtItemLanguageCurrentSelected.setVisibility(View.GONE);
        }
    }

    public ChangeLanguageAdapter(List<String> list, int defaultIndexSelected) {
        this.list = list;
        this.defaultIndexSelected = defaultIndexSelected;
        // -1 means no row picked yet; getSelectedIndex returns it unchanged until a switch is
        // turned on.
        indexSelected = -1;
    }

    @Override
    public ChangeLanguageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.change_language_row, parent, false);
        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String item = list.get(position);
        holder.txtItemLanguage.setText(item);

        // The listener is cleared before any setChecked so that state set while binding, also on a
        // holder that another row used before, does not fire selectIndex for the old row. A
        // recycled holder is enabled and unlabelled again unless it shows the default row.
        holder.btnSwitch.setOnCheckedChangeListener(null);
        holder.btnSwitch.setEnabled(true);
        holder.txtItemLanguageCurrentSelected.setVisibility(View.GONE);

        if(defaultIndexSelected == position) {
            holder.btnSwitch.setChecked(true);
            holder.btnSwitch.setEnabled(false);
            holder.txtItemLanguageCurrentSelected.setVisibility(View.VISIBLE);
        }
        else if(indexSelected != position) {
            // Every row except the default and the picked one is unchecked, so turning a switch
            // on clears the others after the full rebind.
            holder.btnSwitch.setChecked(false);
        }

        // Set after the checks above, so state set during binding does not reach selectIndex;
        // turning the picked switch off resets the pick to -1.
        holder.btnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    selectIndex(position);
                }
                else {
                    selectIndex(-1);
                }
            }
        });

    }

    /**
     * Rebinds every row; exceptions from notifyDataSetChanged, for example while a bind is still
     * running, are ignored.
     */
    public void selectIndex(int index) {
        this.indexSelected = index;
        try {
            notifyDataSetChanged();
        }
        catch(Exception e) {}
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public int getSelectedIndex() {
        return indexSelected;
    }
}
