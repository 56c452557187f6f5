/*
 * Base RecyclerView adapter that shows a list of fixed header views before a list of models of
 * type T. Adapter positions count the headers first, so every method that touches mModels
 * subtracts mHeaders.size(). Each item view holder reports clicks back to this adapter through
 * onItemClick. That method maps the position to a model and passes it to the
 * OnItemSelectedListener. Subclasses supply only item holders and item binding, and header views
 * are shown exactly as given.
 */
package com.jallevel.foundation.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class CustomAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BaseAdapter.OnItemClickListener{

    /**
     * Each header gets its own view type, VIEW_TYPE_HEADER plus its index, so header types fall in
     * 1000 to 1999 and every content row shares VIEW_TYPE_ITEM.
     */
    public static final int VIEW_TYPE_HEADER = 1000;
    public static final int VIEW_TYPE_ITEM = 2000;

    private List<View> mHeaders;
    protected List<T> mModels = new ArrayList<>();
    private int mChosenPosition = 0;
    private OnItemSelectedListener<T> mOnItemSelectedListener;

    public void setOnItemSelectedListener(OnItemSelectedListener<T> onItemSelectedListener) {
        this.mOnItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Converts the adapter position to a model index. A header click, or getAdapterPosition
        // returning RecyclerView.NO_POSITION (-1), gives a negative index and is ignored. With two
        // headers, a click at position 3 selects model 1.
        position = position - mHeaders.size();
        if (position < 0) {
            return;
        }
        mChosenPosition = position;
        notifyDataSetChanged();
        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemClick(view, mModels.get(position));
        }
    }

    public List<T> getModels() {
        return mModels;
    }

    @Override
    public int getItemCount() {
        return mHeaders.size() + mModels.size();
    }

    public boolean isHeaderType(int viewType) {
        return viewType >= VIEW_TYPE_HEADER && viewType < VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mHeaders.size()) { // header
            // The type carries the header index, which onCreateViewHolder reads back: position 1
            // gives type 1001 and so mHeaders.get(1).
            return VIEW_TYPE_HEADER + position;
        } else {
            return VIEW_TYPE_ITEM; // content item
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= VIEW_TYPE_HEADER && viewType < VIEW_TYPE_ITEM) {
            return new HeaderViewHolder(mHeaders.get(viewType - VIEW_TYPE_HEADER));
        } else {
            // Subclasses only ever receive VIEW_TYPE_ITEM here, since getItemViewType returns no
            // other content type.
            return onCreateItemViewHolder(parent, viewType);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            // This is a header view; it needs no binding.
            return;
        } else {
            // Subclasses receive a model index, not an adapter position.
            onBindItemViewHolder(holder, position - mHeaders.size());
        }
    }


    protected abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
    protected abstract CustomViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    /**
     * Passes a null listener, so taps on header views do nothing.
     */
    protected static class HeaderViewHolder extends CustomViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView, null);
        }
    }

    public  static abstract class CustomViewHolder extends RecyclerView.ViewHolder {

        BaseAdapter.OnItemClickListener onItemClickListener;

        public CustomViewHolder(final View itemView, BaseAdapter.OnItemClickListener onItemClickListener) {
            super(itemView);

            this.onItemClickListener = onItemClickListener;

            // The position is read when the click happens, not when the holder was bound, so rows
            // that moved or shifted since binding still report where they are now.
            RxView.clicks(itemView)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            if (CustomViewHolder.this.onItemClickListener != null) {
                                CustomViewHolder.this.onItemClickListener.onItemClick(itemView, getAdapterPosition());
                            }
                        }
                    });
        }
    }

    public interface OnItemSelectedListener<T> {
        void onItemClick(View view, T model);
    }

    public  void switchItem(RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Drags onto or from a header are refused, so header rows never move.
        if (isHeaderType(viewHolder.getItemViewType()) || isHeaderType(target.getItemViewType())) {
            return;
        }
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        // Moves the model one step at a time with adjacent swaps, which keeps the others in order.
        // With one header, dragging from position 1 to 3 swaps model indexes 0 and 1, then 1 and
        // 2, so the dragged model ends at index 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mModels, i - mHeaders.size(), i + 1 - mHeaders.size());
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mModels, i - mHeaders.size(), i - 1 - mHeaders.size());
            }
        }
        // Only the move is announced, so the rows are not all rebound.
        notifyItemMoved(fromPosition, toPosition);
    }

    protected void setText(TextView textView, String s) {
        // Null, empty and whitespace-only strings all show as empty text.
        if (TextUtils.isEmpty(s) || TextUtils.isEmpty(s.trim())) {
            s = "";
        }
        textView.setText(s);
    }

    public T getItem(int position) {
        // Takes an adapter position, with the headers counted.
        return mModels.get(position - mHeaders.size());
    }

    public void addHeaderView(View view) {
        // A null view adds nothing, but the list is still refreshed.
        if (view != null) {
            mHeaders.add(view);
        }
        notifyDataSetChanged();
    }

    public void setModels(List<T> models){
        // Copies the given items into the adapter's own list, so later changes to the caller's
        // list are not seen. A null list simply empties the adapter.
        mModels.clear();
        if (models != null){
            mModels.addAll(models);
        }
        notifyDataSetChanged();
    }

    public CustomAdapter() {
        mHeaders = new ArrayList<>();
    }
}
