/*
 * Binds a list of HashMap rows to cards inflated from item_stack_card, each showing the row's
 * "name" and "wifiremark". Click and long-click listeners are attached once per holder in
 * onCreateViewHolder. They report the holder's adapter position at the moment of the click, so
 * they stay right when the holder is rebound to another row. The list is kept by reference, not
 * copied, so changes to it show only after the adapter is notified.
 */
package com.example.gz2edapp.meiweiget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.gz2edapp.R;

import java.util.HashMap;
import java.util.List;

/**
 * One card a project: its "name" and, where present, its "wifiremark".
 */
public class StackLayoutMangerAdapter extends RecyclerView.Adapter<StackLayoutMangerAdapter.CardHolder> {

    public interface OnItemClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private final List<HashMap> list;
    private final OnItemClickListener listener;

    public StackLayoutMangerAdapter(List<HashMap> list, OnItemClickListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stack_card, parent, false);
        CardHolder holder = new CardHolder(view);
        // getAdapterPosition is read at click time; it can be RecyclerView.NO_POSITION (-1) while
        // a removed item's layout is pending.
        view.setOnClickListener(v -> listener.onClick(v, holder.getAdapterPosition()));
        view.setOnLongClickListener(v -> {
            listener.onLongClick(v, holder.getAdapterPosition());
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        HashMap item = list.get(position);
        // "name" must be a String or absent; any other type throws ClassCastException here.
        holder.name.setText((String) item.get("name"));
        Object wifiremark = item.get("wifiremark");
        // A missing wifiremark is set to empty text explicitly, since a recycled holder would
        // otherwise keep the previous row's text.
        holder.wifiremark.setText(wifiremark == null ? "" : (String) wifiremark);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the two TextViews once, so binding only sets their text.
     */
    static class CardHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView wifiremark;

        CardHolder(View view) {
            super(view);
            name = view.findViewById(R.id.card_name);
            wifiremark = view.findViewById(R.id.card_wifiremark);
        }
    }
}
