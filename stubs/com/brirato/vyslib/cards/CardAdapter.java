// Stand-in for the maker's library (vyslib): RecyclerView adapter showing the home screen cards.
package com.brirato.vyslib.cards;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirato.vyslib.Utils;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.Holder> {

    public interface OnCardClickListener {
        void onFeatureCardClicked(int index);
        void onAdCardClicked(int index);
        void onOtherCardClicked(int index);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, desc, action;

        Holder(LinearLayout card, ImageView image, TextView title, TextView desc, TextView action) {
            super(card);
            this.image = image;
            this.title = title;
            this.desc = desc;
            this.action = action;
        }
    }

    private final List<Object> items;
    private final OnCardClickListener listener;

    public CardAdapter(List<Object> items, OnCardClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context c = parent.getContext();
        int pad = (int) Utils.dpToPx(8, c.getResources());
        int size = (int) Utils.dpToPx(80, c.getResources());
        LinearLayout card = new LinearLayout(c);
        card.setPadding(pad, pad, pad, pad);
        card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView image = new ImageView(c);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(image, new LinearLayout.LayoutParams(size, size));
        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        card.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView title = new TextView(c), desc = new TextView(c), action = new TextView(c);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        action.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(title);
        texts.addView(desc);
        texts.addView(action);
        final Holder holder = new Holder(card, image, title, desc, action);
        card.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION)
                return;
            Object item = items.get(pos);
            if (item instanceof FeatureCard)
                listener.onFeatureCardClicked(pos);
            else if (item instanceof AdCard)
                listener.onAdCardClicked(pos);
            else
                listener.onOtherCardClicked(pos);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Object item = items.get(position);
        if (item instanceof Card) {
            Card card = (Card) item;
            holder.image.setImageResource(card.imageRes);
            holder.title.setText(card.title);
            holder.desc.setText(card.desc);
            holder.action.setText(card.action);
        } else {
            holder.image.setImageDrawable(null);
            holder.title.setText(String.valueOf(item));
            holder.desc.setText(null);
            holder.action.setText(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
