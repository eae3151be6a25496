/*
 * Builds the rows for a stage grid and sends the tapped or selected row to a handler as a Message.
 * onCreate inflates the layout, builds the rows and attaches both listeners. onStageChange
 * rebuilds the rows later, but does nothing before onCreate has made the adapter. Both listeners
 * read count, which buildStageList sets, to tell the exit row from the stage rows.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.AlertDialog;
import android.content.Context;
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

/**
 * Grid dialog that lists entries of the stagesId string array, leaves out skipIndex, and adds a
 * trailing exit row. The chosen stage is posted to the handler and the dialog closes.
 */
public class StageSelectDialog extends AlertDialog {

	private Context context = null;
	private int currentIndex = 0;
	/**
	 * This is a string-array resource id whose entries label the stages.
	 */
	private int stagesId = 0;
	/**
	 * Stage index left out of the rows; stageCount is how many leading entries of the array are
	 * used.
	 */
	private int skipIndex = 0;
	private int stageCount = 0;
	private GridView gridView = null;
	private GridImageAdapter adapter = null;
	private String[] stages;
	/**
	 * Rows built by the last buildStageList, the exit row included; the listeners compare a
	 * position with count - 1.
	 */
	private int count = 0;
	private Handler handler;
	
	public StageSelectDialog(Context context, Handler handler, int stagesId, int skipIndex, int stageCount) {
		super(context);
		this.context = context;
		this.handler = handler;
		this.stagesId = stagesId;
		this.skipIndex = skipIndex;
		this.stageCount = stageCount;
	}
	
	public void onStageChange(int stagesId, int skipIndex, int stageCount) {
		if(adapter == null) {
			return;
		}
		this.stagesId = stagesId;
		this.skipIndex = skipIndex;
		this.stageCount = stageCount;
		List<? extends Map<String,?>> list = buildStageList();
		adapter.setRows(list);
	}

	/**
	 * For stageCount 4 and skipIndex 1, the rows carry stages 0, 2 and 3, then the exit row with
	 * stage 4, so count is 4. If stageCount exceeds the array length, indexing throws and the
	 * catch prints it. The rows built so far are returned without an exit row.
	 */
	public List<? extends Map<String,?>> buildStageList() {
				
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		try {
			// Reset here so count matches only this call's rows.
			count = 0;
			stages = getContext().getResources().getStringArray(stagesId);
			int stageCount2 = stages.length;
			for(int i = 0; i < stageCount; i++) {
				
				if(i == skipIndex) {
					continue;
				}
				
				HashMap<String, Object> item = new HashMap<String, Object>();

				item.put("col1", (context.getResources().getDrawable(R.drawable.next)));
				item.put("col2", stages[i]);
				item.put("stage", i);

				list.add(item);
				
				count++;
			}
			
			HashMap<String, Object> item = new HashMap<String, Object>();

			item.put("col1", (context.getResources().getDrawable(R.drawable.exit)));
			item.put("col2", context.getResources().getString(R.string.draw_room_exit));
			// The exit row's stage is stageCount, one past the last stage index.
			item.put("stage", stageCount);

			list.add(item);
			
			count++;
		}
		catch(Exception ex) {	
			ex.printStackTrace();
		}

		return list;
	}

	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view is set before super.onCreate so the AlertDialog includes it when it builds its
        // content.
        setView(LayoutInflater.from(context).inflate(R.layout.draw_stages_view, null));
        super.onCreate(savedInstanceState);

		try {
			
	        // Get a reference to the Gridview and set up the row and item selected listeners
	        gridView = (GridView) findViewById(R.id.GridView01);

	        List<? extends Map<String,?>> list = buildStageList();
			adapter = new GridImageAdapter(getContext(), null, list, R.layout.grid_row1, new String[] { "col1", "col2" },
					new int[] { R.id.ImageView01, R.id.TextView02 });
	        gridView.setAdapter(adapter);

	        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
                @Override  
                public void onItemSelected(AdapterView<?> parent, View view, int position,  
                        long id) {  
                	currentIndex = position;
            		Message msg = handler.obtainMessage();
            		// Only the last row, which is the exit row whenever buildStageList finished,
            		// gets WHAT_LAST_STAGE.
            		if(currentIndex == (count - 1))
            			msg.what = DrawConstants.WHAT_LAST_STAGE;
            		else
            			msg.what = DrawConstants.WHAT_STAGE;
            		// The row keeps its stage, since the skipped stage has no row.
            		Map<String, ?> row = (Map<String, ?>) adapter.getItem(position);
            		// arg1 carries the row's stage number, and the bundle carries the row's label
            		// under the key "stage".
            		msg.arg1 = (Integer) row.get("stage");
            		Bundle data = new Bundle();
            		data.putString("stage", (String) row.get("col2"));
            		msg.setData(data);
            		handler.sendMessage(msg);
                	dismiss();
                }  
  
                @Override  
                public void onNothingSelected(AdapterView<?> parent) {  
                }  
            }); 

	        // A click sends the same message as a selection and also closes the dialog.
	        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	            @Override  
	            public void onItemClick(AdapterView<?> parent, View view, int position,  
	                    long id) {  
	            	currentIndex = position;
            		Message msg = handler.obtainMessage();
            		if(currentIndex == (count - 1))
            			msg.what = DrawConstants.WHAT_LAST_STAGE;
            		else
            			msg.what = DrawConstants.WHAT_STAGE;
            		// The row keeps its stage, since the skipped stage has no row.
            		Map<String, ?> row = (Map<String, ?>) adapter.getItem(position);
            		msg.arg1 = (Integer) row.get("stage");
            		Bundle data = new Bundle();
            		data.putString("stage", (String) row.get("col2"));
            		msg.setData(data);
            		handler.sendMessage(msg);
	            	dismiss();
	            }  
	        }); 
			
		} 
		catch(Exception ex) {	
			// Failures are only printed, and the dialog keeps whatever had been set up by then.
			ex.printStackTrace();
		}
    }  
}
