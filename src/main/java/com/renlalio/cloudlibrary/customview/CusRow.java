/*
 * A labelled row widget built from XML: the constructor inflates item_cus_row into itself and
 * takes the label from the cus_row clabel attribute, and callers then fill the value through
 * setValue.
 */
package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;

public class CusRow extends LinearLayout {

    private TextView labelView;
    private TextView valueView;

    public CusRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly, so the findViewById
        // calls below find clabel and cvalue.
        inflater.inflate(R.layout.item_cus_row, this);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.cus_row);
        labelView = this.findViewById(R.id.clabel);
        valueView = this.findViewById(R.id.cvalue);
        labelView.setText(array.getString(R.styleable.cus_row_clabel));
    }

    /**
     * Null becomes an empty string, clearing the old value.
     */
    public void setValue(CharSequence text) {
        if (text == null) {
            text = "";
        }
        valueView.setText(text);
    }

    /**
     * The mask applies to text set afterwards, so call this before setValue.
     */
    public void setValueAutolink(int mask) {
        valueView.setAutoLinkMask(mask);
    }
}
