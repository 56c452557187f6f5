package com.jallevel.foundation.adapter;

import android.view.View;

/**
 * Types shared by the adapters of this package.
 */
public interface BaseAdapter {

    interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
