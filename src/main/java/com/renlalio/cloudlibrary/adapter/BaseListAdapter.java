/*
 * A base for list adapters that keeps the context and a layout inflater for subclasses, which
 * build their own rows.
 */
package com.renlalio.cloudlibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Base of the list adapters: an ArrayAdapter over the caller's own list, so the caller's changes
 * to that list show after notifyDataSetChanged. Subclasses inflate their rows in getView.
 */
public abstract class BaseListAdapter<T> extends ArrayAdapter<T> {

    protected Context context;
    protected LayoutInflater inflater;

    public BaseListAdapter(Context context, List<T> objects) {
        // The resource is 0 because subclasses inflate their rows themselves; ArrayAdapter's own
        // getView would need a real layout.
        super(context, 0, objects);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
}
