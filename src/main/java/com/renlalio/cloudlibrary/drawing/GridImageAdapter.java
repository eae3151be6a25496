/*
 * A SimpleAdapter for a grid whose rows hold a Drawable under "col1". getView first lets
 * SimpleAdapter bind the row, then sets that Drawable on the ImageView01 view. When a preference
 * is given, getView also highlights cells whose position is in the preference's selected set. The
 * row list is kept by reference, so setRows can refill the same list that SimpleAdapter reads.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.renlalio.cloudlibrary.R;

import java.util.List;
import java.util.Map;

public class GridImageAdapter extends SimpleAdapter{

	private NewFurPreference preference = null;
	private List<? extends Map<String, ?>> rows;
    private String[] fromKeys;
    private int[] toIds;
    
    private Dialog dialog;

	public GridImageAdapter(Context aContext, NewFurPreference preference,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(aContext, data, resource, from, to);
		this.preference = preference;
		this.rows = data;
		this.fromKeys = from;
		this.toIds = to;
	}

	/**
	 * The rows are replaced inside the list given to the constructor, which SimpleAdapter binds.
	 */
	@SuppressWarnings("unchecked")
	public void setRows(List<? extends Map<String, ?>> rows){
		List<Map<String, ?>> own = (List<Map<String, ?>>) this.rows;
		own.clear();
		own.addAll(rows);
		// The list object SimpleAdapter reads stays the same, so notifying is enough for the grid
		// to re-read the new rows.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		
		View imageView = v.findViewById(R.id.ImageView01);
		if(imageView instanceof ImageView){
			// The value must be a Drawable, or the cast below throws, and a null value clears the
			// image.
			Object d = rows.get(position).get("col1");
			if(preference != null){
				if(preference.getSelected().contains(position)){
		    		v.setBackgroundResource(R.drawable.gridrowbg);
		    	}else{
		    		// The background is reset explicitly because convertView is recycled, and a
		    		// reused cell would otherwise keep an earlier highlight.
		    		v.setBackgroundResource(0);
		    	}
			}
			((ImageView) imageView).setImageDrawable((Drawable) d);
		}
		
		return v;
	} 
}
