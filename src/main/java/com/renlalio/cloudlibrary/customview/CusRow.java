package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlalio.res.ResourceIds;

/**
 * Row that inflates a label/value pair into itself. The label comes from the cus_row styleable
 * attribute; the value is set only in code.
 */
public class CusRow extends LinearLayout {

    private TextView labelView;
    private TextView valueView;

    public CusRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ResourceIds.ResourceLayout.item_cus_row, this);

        TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.ResourceStyleable.cus_row);
        labelView = this.findViewById(ResourceIds.ResourceId.clabel);
        valueView = this.findViewById(ResourceIds.ResourceId.cvalue);
        labelView.setText(array.getString(ResourceIds.ResourceStyleable.cus_row_clabel));
    }

    public void setValue(CharSequence text) {
        // A null value clears the row to empty text.
        if (text == null) {
            text = "";
        }
        valueView.setText(text);
    }

    /**
     * The mask applies to text set after this call, so call it before setValue.
     */
    public void setValueAutolink(int mask) {
        valueView.setAutoLinkMask(mask);
    }
}
