package com.dalrator.trafikterkep.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrator.trafikterkep.CustomCheckbox;
import com.dalrator.trafikterkep.Database;
import com.dalrator.trafikterkep.LongClickHelper;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.entity.Correction;
import com.dalrator.trafikterkep.entity.Toba;
import com.google.gson.Gson;

/**
 * Edits the weekly opening times of the Correction passed as JSON in the "correction" extra. The
 * updated JSON goes back to EditTobaLocationActivity or on to SendCorrectionActivity.
 */
public class EditTobaOpenTimesActivity extends BaseActivity {

	private Correction correction=null;
	private Toba toba=null;
	/**
	 * One row view per day. Index 0 is Monday and 6 is Sunday, the same order as dayNames,
	 * correction.openTimes and the button tags.
	 */
	private View[] items=new View[7];
	private String[] dayNames;
	/**
	 * The tv_from or tv_to field handed to EditTimeActivity. onActivityResult writes the picked
	 * time back into it.
	 */
	private View editing=null;
	private LinearLayout scroll_content;
	/**
	 * Stays -1 when the extra is absent. It is passed on unchanged to the next screen.
	 */
	private int savedCorrectionId;
	
	private static final int ACTIVITY_EDIT_TIME=1;
	private static final int ACTIVITY_SEND=2;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the table and returns to the location screen instead of just closing.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			// onCloseClick already finishes this activity
			onCloseClick(null);
			return true; 
		}		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.edit_toba_open_hours);
	    
	    // List of days
	    dayNames= new String[]{
	    			getString(R.string.monday),
	    			getString(R.string.tuesday),
	    			getString(R.string.wednesday),
	    			getString(R.string.thursday),
	    			getString(R.string.friday),
	    			getString(R.string.saturday),
	    			getString(R.string.sunday)
	    	};
	    // Get container layout
	    scroll_content = (LinearLayout)findViewById(R.id.scroll_content);
	    // Help messages for buttons
    	LongClickHelper help = new LongClickHelper(this);
		help.addHelpString(R.id.btn_close, R.string.go_back);
		help.addHelpString(R.id.btn_next, R.string.next);
		
	    savedCorrectionId=getIntent().getIntExtra("saved_correction_id", -1); 
	    if(getIntent().hasExtra("correction")){
	    	// Get correction from extra
	    	Gson gson=new Gson();
	    	correction=gson.fromJson(getIntent().getStringExtra("correction"), Correction.class);
	    	// We have a Toba we are editing
	    	if(correction.toba_id>0){
	    		Database database=Database.getDatabase(this);
	    		database.beginReading();
	    		try {
	    			// Get Toba information
					toba=database.tobaById(correction.toba_id);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					database.endReading();
				}
	    	}
	    	
	    	// Prepare day's row
	    	LayoutInflater inflater = getLayoutInflater();
	    	// Button tags hold the day index, so the click handlers can find items[day].
	    	for(int i=0; i<7; i++){
	    		View item=inflater.inflate(R.layout.edit_open_hours_item, null);
	    		items[i]=item;
	    		// Set day name
	    		((TextView)item.findViewById(R.id.tv_name)).setText(dayNames[i]);
	    		// Set day id to represent day in button clicks
	    		item.findViewById(R.id.btn_all_days).setTag(i);
	    		item.findViewById(R.id.btn_closed).setTag(i);
	    		item.findViewById(R.id.btn_add_interval).setTag(i);

	    		LinearLayout interval_list=(LinearLayout)item.findViewById(R.id.ll_opening_hours_intervals); 

	    		// Each saved day gets one row per stored interval. A day with none still gets one
	    		// plain row, and the first row's delete button is hidden, so every day keeps at
	    		// least one interval.
	    		if(correction!=null && correction.openTimes!=null){
	    			Correction.DayOpenTime day=correction.openTimes[i]; 
	    			for(int j=0; j<day.intervals.length; j++){
	    				// Add a new interval visualization item
	    				View interval_item=addIntervalView(interval_list);
	    				TextView tv_from=(TextView)interval_item.findViewById(R.id.tv_from);
	    				TextView tv_to=(TextView)interval_item.findViewById(R.id.tv_to);
	    				// Prepare label
	    				tv_from.setText(minutesToTime(day.intervals[j].from));
						tv_to.setText(minutesToTime(day.intervals[j].to));
						// Set minutes as tag
						tv_from.setTag(day.intervals[j].from);
						tv_to.setTag(day.intervals[j].to);
	    			}
	    		}
	    		
	    		// If no interval is created, add an initial interval
	    		if(interval_list.getChildCount()==0)
    				interval_list.addView(inflater.inflate(R.layout.edit_open_hours_interval_item, null));
    			
	    		// The first interval can't be deleted
				interval_list.getChildAt(0).findViewById(R.id.btn_delete).setVisibility(View.INVISIBLE);
				
	    		// Add day's row to screen
	    		scroll_content.addView(item);
	    	}
	    	
	    	// Without saved open times, each day is prefilled from the Toba's parsed hours. Only
	    	// the first interval is used, and a day with no interval shows 0:00–0:00.
	    	if(correction==null || correction.openTimes==null){
	    		if(toba!=null){
	    			// Fill view elements with Toba's parsed times
					Toba.ParsedOpeningHours[] parsed=toba.getParsedOpeningHours();
					for(int i=0; i<7; i++){
						int from,to;
						if(parsed[i].intervals.length>0){
							// If has interval, use first interval
							from=parsed[i].intervals[0].from;
							to=parsed[i].intervals[0].to;
						}else{
							// If has no interval, that day is closed (0 to 0)
							from=0;
							to=0;
						}
						// Get editable fields from this day
						View item=items[i];
						// findViewById returns the first match in the row, which here is the
						// single initial interval.
						TextView tv_from=(TextView)item.findViewById(R.id.tv_from);
						TextView tv_to=(TextView)item.findViewById(R.id.tv_to);
						// Set display string
		    			tv_from.setText(minutesToTime(from));
		    			tv_to.setText(minutesToTime(to));
		    			// From and To are stored in minutes as a tag for the fields
		    			tv_from.setTag(from);
		    			tv_to.setTag(to);
					}
	    		}
	    	}
	    	
	    	// Show/Hide initial values
    		CustomCheckbox.setCheckedChangeListener(this, R.id.cb_open_times, new CompoundButton.OnCheckedChangeListener(){
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				// Unchecking only hides the table. saveTable then stores null open times.
    				scroll_content.setVisibility(isChecked?View.VISIBLE:View.GONE);		
    			}
    		});
    		// Enable Open Times
    		CustomCheckbox.setChecked(this, R.id.cb_open_times, true);
	    }else
	    	// No correction to edit
	    	finish();
	}

	/**
	 * Saves before leaving so the edits travel in the JSON. v is null when reached through the
	 * back key.
	 */
	public void onCloseClick(View v) {
		saveTable();
		Intent intent=new Intent(this, EditTobaLocationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    intent.putExtra("correction", new Gson().toJson(correction));
	    intent.putExtra("saved_correction_id", savedCorrectionId);
		startActivity(intent);		
		finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * The delete button is tagged with its own row so onDeleteClick can remove it. Rows inflated
	 * elsewhere have no tag and cannot be deleted.
	 */
	private View addIntervalView(ViewGroup parent){
		View item=getLayoutInflater().inflate(R.layout.edit_open_hours_interval_item, null);
		// Define item as tag for the delete button
		item.findViewById(R.id.btn_delete).setTag(item);
		// Add to screen
		parent.addView(item);
		return item;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// EditTimeActivity works in seconds. For example, 30600 s becomes 510 min and is shown as
		// "8:30".
		switch(requestCode){
		case ACTIVITY_EDIT_TIME:
			// Edit Time activity's response handling
			if(RESULT_OK==resultCode){
				// Get seconds from data
				int sec=data.getIntExtra("seconds", 0);
				// Transform to minutes
				int min=sec/60;
				// Update field
				editing.setTag(min);
				((TextView)editing).setText(minutesToTime(min));
			}
			break;
		// A successful send also closes this screen.
		case ACTIVITY_SEND:	
			// Send Correction response handling
			if(RESULT_OK==resultCode)
				finish();
			break;
		}
	}
	
	/**
	 * Apply current day's intervals to all other days
	 * @param v the btn_all_days Button
	 */
	public void onAllDaysClick(View v) {
		if(v.getTag()==null)
			return;
		// Get day from button tag
		int day=(Integer)v.getTag();
		// Get daily layout
		LinearLayout current_day=(LinearLayout)items[day].findViewById(R.id.ll_opening_hours_intervals);
		// Iterate daily layouts
		for(int i=0; i<7; i++){
			if(i==day)
				continue;// Skip current day
			// Get layout
			LinearLayout changed_layout=(LinearLayout)items[i].findViewById(R.id.ll_opening_hours_intervals);
			// Delete intervals from layout, except for first
			for(int j=changed_layout.getChildCount()-1; j>0; j--)
				changed_layout.removeViewAt(j);
			// Create copy items on changed layout from current day intervals
	    	for(int j=0; j<current_day.getChildCount(); j++){
	    		// Get interval from current day
				View current_interval=current_day.getChildAt(j);
				// Get editable fields from it
				TextView current_from=(TextView)current_interval.findViewById(R.id.tv_from);
				TextView current_to=(TextView)current_interval.findViewById(R.id.tv_to);
				// Prepare variable that will hold the created or reused interval
				View interval;
				// The first row is reused rather than recreated, so it keeps its hidden, untagged
				// delete button.
				if(j==0){
					// Use current (first) interval from Changed Day and change its values
					interval=changed_layout.getChildAt(0);
				}else
					// Create new intervals
					interval=addIntervalView(changed_layout);
				// Get interval fields from it
				TextView tv_from=(TextView)interval.findViewById(R.id.tv_from);
				TextView tv_to=(TextView)interval.findViewById(R.id.tv_to);
				// Copy interval fields values to new/reused interval
				tv_from.setTag(current_from.getTag());
				tv_to.setTag(current_to.getTag());
				tv_from.setText(current_from.getText());
				tv_to.setText(current_to.getText());
			}
		}
	}

	/**
	 * Mark day as closed, deleting all intervals except first (and its new from and to are defined as zero)
	 * @param v the btn_closed Button
	 */
	public void onClosedClick(View v) {
		if(v.getTag()==null)
			return;
		// Get day from button tag
		int day=(Integer)v.getTag();
		// Get day layout
		LinearLayout interval_list=(LinearLayout)items[day].findViewById(R.id.ll_opening_hours_intervals);
		// Iterate layout from last to the first interval, if first, just reset its field to [0,0]
		for(int j=interval_list.getChildCount()-1; j>=0; j--){
			View interval_item;
			// The loop runs from the last row down, so removeViewAt never shifts an index still to
			// be visited.
			if(j==0){
				interval_item=interval_list.getChildAt(j);
				// Reset tags
				TextView tv_from=(TextView)interval_item.findViewById(R.id.tv_from);
				TextView tv_to=(TextView)interval_item.findViewById(R.id.tv_to);
				tv_from.setTag(0);
				tv_to.setTag(0);
				tv_from.setText("0:00");
				tv_to.setText("0:00");
			}else
				// Remove all intervals except first
				interval_list.removeViewAt(j);
		}
	}

	/**
	 * Add interval to end of interval list
	 * @param v the btn_add_interval Button
	 */
	public void onAddIntervalClick(View v) {
		if(v.getTag()==null)
			return;
		// Get day from button tag
		int day=(Integer)v.getTag();
		// Get day layout
		LinearLayout interval_list=(LinearLayout)items[day].findViewById(R.id.ll_opening_hours_intervals);
		// Create interval and add to end of list
		View interval_item=addIntervalView(interval_list);
		// Access fields
		TextView tv_from=(TextView)interval_item.findViewById(R.id.tv_from);
		TextView tv_to=(TextView)interval_item.findViewById(R.id.tv_to);
		// Set initial view fields values
		tv_from.setText("0:00");
		tv_to.setText("0:00");
		// Set initial minutes as tags
		tv_from.setTag(0);
		tv_to.setTag(0);
	}

	/**
	 * Delete selected interval
	 * @param v the btn delete interval Button with the item as a tag
	 */
	public void onDeleteClick(View v) {
		if(v.getTag()==null)
			return;
		// Get item to be deleted (from button tag)
		View item_to_delete=(View)v.getTag();
		// Interval item is contained in a LinearLayout
		ViewGroup interval_list=(ViewGroup)item_to_delete.getParent();
		if(interval_list==null)
			return;
		// Remove item from layout
		interval_list.removeView(item_to_delete);
	}

	/**
	 * Advance to SendCorrection screen
	 * @param v the btn_next
	 */
	public void onNextClick(View v) {
		saveTable();
		Intent intent=new Intent(this, SendCorrectionActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra("correction", new Gson().toJson(correction));
	    intent.putExtra("saved_correction_id", savedCorrectionId);
	    startActivityForResult(intent, ACTIVITY_SEND);
	}
	
	/**
	 * Transform minutes in hours:minutes format
	 * @param min Number of minutes
	 * @return String in hours:minutes format
	 */
	private static String minutesToTime(int min){
		// For example, 75 becomes "1:15" and 540 becomes "9:00". Hours are not padded or wrapped,
		// so 1440 becomes "24:00".
		int hours=min/60;
		min=min%60;
		return hours+":"+(min<10?"0":"")+min;
	}
	

	/**
	 * Handles time edit text click
	 * @param v the clicked TextView
	 */
	public void onEditTimeClick(View v) {
		// Keep a reference for the TextView that was clicked
		editing=v; 
		// Minutes is stored as a tag
		// Get minutes and transform to seconds
		int minutes;
		// A field without a tag counts as 0 minutes.
		if(editing.getTag()!=null)
			minutes=(Integer)editing.getTag();
		else
			minutes=0;
		// Start Edit time activity using seconds
		Intent intent=new Intent(this, EditTimeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// For example, 510 minutes is sent as 30600 seconds.
		intent.putExtra("seconds", minutes*60);
		startActivityForResult(intent, ACTIVITY_EDIT_TIME);
	}
	
	/**
	 * Saves current table data to correction
	 */
	private void saveTable()
	{
		// When the box is checked, every day is rebuilt from the current rows, sized to the row
		// count. Untagged fields are stored as 0. When unchecked, open times become null.
		if(CustomCheckbox.isChecked(this, R.id.cb_open_times)){
			correction.initOpenTimes();
		    // For each day tab
			for(int i=0; i<7; i++){
				// Get interval layout
				ViewGroup interval_list=(ViewGroup)items[i].findViewById(R.id.ll_opening_hours_intervals);
				// Get interval count 
				int count=interval_list.getChildCount();
				// Reset current day intervals to description valid length
				correction.openTimes[i].intervals=new Correction.DayOpenTimeInterval[count];
				// Fill intervals
				for(int j=0; j<count; j++){
					correction.openTimes[i].intervals[j]=new Correction.DayOpenTimeInterval();
	    			// Get interval item
	    			View interval_item=interval_list.getChildAt(j);
	    			// Get interval fields
	    			TextView tv_from=(TextView)interval_item.findViewById(R.id.tv_from);
	    			TextView tv_to=(TextView)interval_item.findViewById(R.id.tv_to);
	    			// Minutes come from the tags. The displayed text is never parsed.
	    			int from=(tv_from.getTag()!=null)?(Integer)tv_from.getTag():0;
	    			int to  =(tv_to.getTag()  !=null)?(Integer)tv_to.getTag()  :0;
	    			// Store as minutes
					correction.openTimes[i].intervals[j].from=from;
					correction.openTimes[i].intervals[j].to=to;
				}
			}
		}else{
			correction.openTimes=null;
		}
	}
}
