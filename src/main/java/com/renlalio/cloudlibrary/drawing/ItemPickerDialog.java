/*
 * Shows a grid of icon-and-label items read from two string-array resources and reports the pick
 * to a Handler. onCreate installs the layout and builds the adapter from buildItemList. A tap or
 * selection sends a Message with what 1, arg1 the position and an "item" string array holding the
 * icon name and label, then closes the dialog. updateItems swaps the resource ids and rebuilds the
 * rows, but only once onCreate has made the adapter.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renlalio.cloudlibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemPickerDialog extends AlertDialog {

	private Context context = null;
	private Handler handler;
	private GridView gridView;
	/**
	 * Set by each buildItemList and read by the listeners, so they index the arrays the current
	 * rows came from.
	 */
	private String[] labels;
	private String[] icons;
	private int selectedIndex = 0;

	private GridImageAdapter adapter;
	
	private int labelsResId = 0;
	private int iconsResId = 0;
	
	
	public ItemPickerDialog(Context context, Handler handler, int labelsResId, int iconsResId) {

		super(context);

		this.context = context;
		this.handler = handler;
		this.labelsResId = labelsResId;
		this.iconsResId = iconsResId;
	}
	
	public void updateItems(int labelsResId, int iconsResId) {
		
		if ( adapter == null )
			return;
		
		this.labelsResId = labelsResId;
		this.iconsResId = iconsResId;
		
		List<? extends Map<String, ?>> rows = buildItemList();
		
		adapter.setRows(rows);
	}
	
	private List<? extends Map<String, ?>> buildItemList() {
		
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		
		String mPackage = context.getString(R.string.packagename);
		Drawable icon;
		int iconId;

		try {

			// One row per label; on any failure here the stack trace is printed and the rows built
			// so far are returned.
			labels = getContext().getResources().getStringArray(labelsResId);
			icons = getContext().getResources().getStringArray(iconsResId);
			int length = labels.length;

			for(int i = 0; i < length; i++) {

				HashMap<String, Object> itemMap = new HashMap<String, Object>();
				icon = null;
				
				try {

					// for drawable resources
					iconId = getContext().getResources().getIdentifier(icons[i], "drawable", mPackage );

					icon = getContext().getResources().getDrawable(iconId);

				} catch(Exception ex) { }

				itemMap.put("col1", icon);
				itemMap.put("col2", labels[i]);

				rows.add(itemMap);

			}
			
		} catch(Exception ex) {

			ex.printStackTrace();

		}
		
		return rows;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		LayoutInflater inflater = LayoutInflater.from(context);
		// setView comes before super.onCreate because AlertDialog installs its content there;
		// findViewById works only after that.
		setView(inflater.inflate(R.layout.roomgridview, null));

		super.onCreate(savedInstanceState);

		try {

			gridView = (GridView)findViewById(R.id.GridView01);

			// The map keys col1 and col2 feed ImageView01 and TextView02 in each grid_row.
			adapter = new GridImageAdapter(
					getContext(), null, 
					buildItemList(), R.layout.grid_row,
					new String[] { "col1", "col2" },
					new int[] { R.id.ImageView01, R.id.TextView02 });
			
			gridView.setAdapter(adapter);

			gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView adapter, View view, int position, long id) {


					selectedIndex = position;
					Message itemSelectedMessage = handler.obtainMessage();

					itemSelectedMessage.what = 1;
					itemSelectedMessage.arg1 =  position;

					Bundle b = new Bundle();

					String [] itemData = new String[2];
					// The label count sets the row count, so a position can exceed the icons
					// array, which yields a null icon name.
					itemData[0] = selectedIndex < icons.length ? icons[selectedIndex] : null;
					itemData[1] = labels[selectedIndex];

					b.putStringArray("item", itemData);
					itemSelectedMessage.setData(b);

					handler.sendMessage(itemSelectedMessage);
					dismiss();

				}

				public void onNothingSelected(AdapterView<?> parent) { }

			});

            // Sends the same message as the selection listener, so either way of choosing delivers
            // the same data.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    selectedIndex = position;
                    Message itemSelectedMessage = handler.obtainMessage();

                    itemSelectedMessage.what = 1;
                    itemSelectedMessage.arg1 =  position;

                    Bundle b = new Bundle();

                    String [] itemData = new String[2];
                    itemData[0] = selectedIndex < icons.length ? icons[selectedIndex] : null;
                    itemData[1] = labels[selectedIndex];

                    b.putStringArray("item", itemData);
                    itemSelectedMessage.setData(b);

                    handler.sendMessage(itemSelectedMessage);
                    dismiss();
                }
            });

		} catch(Exception ex) {

			ex.printStackTrace();

		}

	}  
}
