/*
 * Concrete CustomAdapter in which every row inflates one layout and shows a single TextView,
 * filled from getTitle of that row's model. The adapter registers itself as each holder's click
 * listener. Taps therefore pass through CustomAdapter.onItemClick to the selection listener given
 * in the constructor.
 */
package com.jallevel.foundation.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class SimpleStringAdapter<T> extends CustomAdapter<T>{

    private int layoutRes;
    private int textId;

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // position is already a model index, because CustomAdapter removed the header offset.
        String text = getTitle(mModels.get(position));

        ViewHolder viewHolder = (ViewHolder) holder;
        setText(viewHolder.textView, text);
    }

    @Override
    public ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(layoutRes, parent, false);
        return new ViewHolder(view, textId, this);
    }

    protected abstract String getTitle(T model);

    public static class ViewHolder extends CustomViewHolder {

        private TextView textView;

        public ViewHolder(View itemView, int textId, BaseAdapter.OnItemClickListener onTextItemClickListener) {
            super(itemView, onTextItemClickListener);
            // Looks up the text view once per holder rather than on every bind.
            textView = (TextView) itemView.findViewById(textId);
        }
    }

    public SimpleStringAdapter(int layoutRes, int textId, CustomAdapter.OnItemSelectedListener<T> onItemSelectedListener) {
        this.layoutRes = layoutRes;
        this.textId = textId;
        setOnItemSelectedListener(onItemSelectedListener);
    }
}
