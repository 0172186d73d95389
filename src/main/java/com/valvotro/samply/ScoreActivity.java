/*
 * Shows the scoring questions of one offer, lets the user answer them, and marks the offer rated
 * once every shown question has an answer. onCreate reads the offer's undeleted questions in
 * questionOrder and builds one widget per question, adding each question ID to map as unanswered.
 * Each widget's listener persists an Answer, sets that entry in map, and calls updateSaveButton,
 * which enables save only when every entry is true. Saving marks the offer rated and needing a
 * server update, persists it, starts an offer sync and shows a completion dialog leading to
 * MySamplyActivity. Back asks for confirmation before going to HomeActivity.
 */
package com.valvotro.samply;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ScoreActivity extends SamplyActivity 
{	
	/**
	 * Placeholder first entry of every spinner; it is matched by its text, so choosing it counts
	 * as no answer.
	 */
	private static final String SELECT_LABEL = "Please select";
	/**
	 * Read from the "extraOfferID" intent extra; 0 means the extra was absent.
	 */
	private int offerID;
	/**
	 * Loaded once in onCreate; its pointsForReviewing sets the save label and the completion
	 * dialog text.
	 */
	private Offer offer;
	private TextView button;
	private ImageView back;
	private Cursor cursor;
	private LinearLayout questionsLayout, focus;
	/**
	 * Becomes true once the first rating question is placed, because the layout has a single fixed
	 * rating bar.
	 */
	private Boolean hasOneRatingQuestion = false;	
	/**
	 * One entry per displayed question, keyed by question ID, true once answered. Save is enabled
	 * only when all values are true, so an empty map counts as complete.
	 */
	private Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{				
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score);
		
		if (DEBUG) Log.d("Samply", "ScoreActivity: starting");
		
		offerID = getIntent().getIntExtra("extraOfferID",0);
		if (offerID == 0) finish();
		offer = new Offer(this, offerID);
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		questionsLayout = (LinearLayout) findViewById(R.id.score_view);
		
		//set up the save button and set its basic onClick and status based on points availability
		
		button = (TextView) findViewById(R.id.save);
		button.setOnClickListener(this);
		button.setFocusable(true);
		button.setFocusableInTouchMode(true);
		// The save button takes focus at creation so no answer field holds it; onResume later
		// passes focus to linearLayout_focus.
		button.requestFocus();
		// With zero or negative points the button keeps the text from the layout.
		if (offer.pointsForReviewing > 0) {
			button.setText(Html.fromHtml("Score for " + offer.pointsForReviewing + " pts"));
		}		
				
		//pull up all the questions and answers to the offer
		String sql = "SELECT _id, type, questionText, extendedData, questionOrder " +
					  "FROM questions " +
					  "WHERE offerID = " + offerID + " AND deleted = 0 " +
					  "ORDER BY questionOrder ASC";
		// Rows come back in questionOrder, so widgets are appended to questionsLayout in that
		// order.
		cursor = db.rawQuery(sql, null);
		if (DEBUG) Log.d("Samply", "ScoreActivity: result sql = " + sql);						
		if (DEBUG) Log.d("Samply", "ScoreActivity: result count = " + cursor.getCount());				
		if (cursor.moveToFirst())
		{		
			while (!cursor.isAfterLast())
			{					
				int questionID = cursor.getInt(cursor.getColumnIndex("_id"));
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				String text = cursor.getString(cursor.getColumnIndex("questionText"));
				String ext = cursor.getString(cursor.getColumnIndex("extendedData"));
								
				// Only the first scale type question (ie: rating) is used; other types may repeat.
				if (type != Q_TYPE_RATING || (type == Q_TYPE_RATING && !hasOneRatingQuestion)) {
					map.put(questionID, false);
					if (DEBUG) Log.d("Samply", "ScoreActivity: question " + text);
																		
					// note this is a fixed position -- the XML element is going to be somewhere ...
					switch (type)
					{
						case Q_TYPE_RATING: //scale
							addQuestionRating(questionID,text);
							hasOneRatingQuestion = true; // only one per offer works for now				
							break;					
						case Q_TYPE_A_B: //a or b
							addQuestionAB(questionID,text,ext);
							break;					
						case Q_TYPE_SELECT: //spinner
							addQuestionSelect(questionID,text,ext);
							break;					
						case Q_TYPE_TEXT: //text
							addQuestionText(questionID,text);
							break;
					}
				}
				cursor.moveToNext();
			}
		}
		// All needed values are already copied into views and listeners, so the cursor can close
		// here.
		cursor.close();
		if (DEBUG) Log.d("Samply", "ScoreActivity: map size = " + map.size());
		// Sets the starting state: grey and unclickable unless no question was added.
		updateSaveButton();
	}	
	
    @Override
    public void onResume() 
    { 	
	    super.onResume(); 
	    
	    //set focus to the layout, so that the keyboard isn't brought up automatically
	    
	    focus = (LinearLayout) findViewById(R.id.linearLayout_focus);
	    // Runs after onCreate, so this layout ends up holding focus instead of the save button or
	    // a text field.
	    focus.requestFocus();
    }
	
	@Override
	public void onClick(View v) 
	{				
		super.onClick(v);
		
		switch (v.getId())
		{											
			case R.id.back:						
				CancelDialogFragment cd = new CancelDialogFragment();
				cd.show(getFragmentManager(), "samplyDialog");													
			break;					
			case R.id.save:						
				// A fresh Offer is loaded by ID for the update; the field offer stays as loaded in
				// onCreate and is what the completion dialog reads.
				Offer offer = new Offer(this, offerID);
				offer.status = O_STATUS_RATED;
				offer.updateServer = O_UPDATE_REQUIRED_YES;
				offer.dateScored = utils.getNow();
				offer.persist();
								
				//kick off a sync process to the server, since we've completed an offer ...
				syncManager.syncOfferUpdates();                
				CompleteDialogFragment cdf = new CompleteDialogFragment();
				cdf.show(getFragmentManager(), "samplyDialog");				
			break;			
		}		
	}
		
	private void updateSaveButton() 
	{				
		if (DEBUG) Log.d("Samply", "ScoreActivity: updateSaveButton starting");
		Boolean complete = true;		
		// ANDs all flags together, e.g. {5:true, 7:false} gives false and {5:true} gives true.
		for (Integer key : map.keySet()) 
		{
			Boolean answered = map.get(key);
			if (!answered) complete = false;
		}
		if (complete) 
		{
			button.setBackgroundColor(getResources().getColor(R.color.green));
			button.setTextColor(getResources().getColor(android.R.color.white));
			// Clickable is switched off while incomplete so a tap on save does nothing until every
			// question is answered.
			button.setClickable(true);
		} else 
		{
			button.setBackgroundColor(getResources().getColor(R.color.light_grey));
			button.setTextColor(getResources().getColor(R.color.text_color));
			button.setClickable(false);
		}
	}

	/**
	 * Adds only the question label row; every question builder calls it first, so the label sits
	 * above its answer widget.
	 */
	private void addQuestionText(String text) 
	{
		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.question_layout,null);
		TextView question = (TextView) ll.findViewById(R.id.question_text);
		question.setText(text);		
		questionsLayout.addView(ll);						 
	}

	private void addQuestionText(int questionID, String text) 
	{
		addQuestionText(text);
		// final copies for use in the anonymous listeners
		final Integer qID = questionID;
		// One Answer per question is created up front and reused by both listeners, each change
		// overwriting its answer text.
		final Answer answer = new Answer(this, questionID);
		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.question_text_layout,null);
		final EditText editText = (EditText) ll.findViewById(R.id.edittext1);
		editText.clearFocus();
		// Reads the text as it is when touched, before the touch edits anything. Returning false
		// lets the EditText still handle the touch for cursor and keyboard.
		editText.setOnTouchListener(new View.OnTouchListener() {   		
            public boolean onTouch(View v, MotionEvent event) 
            {                  											   				
            	String text =  editText.getText().toString();
            	if (DEBUG) Log.d("Samply", "ScoreActivity.addQuestionText.OnTouchListener: answer = " + text);
				if (text.length() > 0) {
					answer.answer = text;
					answer.persist();
					map.put(qID, true);					
				} else {
					map.put(qID, false);					
				}
                updateSaveButton();
            	return false;
            }
    	});			
		// When the field loses focus its final text is saved. Empty text marks the question
		// unanswered and skips persist, so an earlier stored answer is left as it was.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {   
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {  
                	String text =  editText.getText().toString();
                	if (DEBUG) Log.d("Samply", "ScoreActivity.addQuestionText: answer = " + text);
					if (text.length() > 0) {
						answer.answer = text;
						answer.persist();
						map.put(qID, true);						
					} else {
						map.put(qID, false);
					}
					updateSaveButton();
                } 
            }
    	});			
		questionsLayout.addView(ll);						 
	}
		
	private void addQuestionSelect(int questionID, String text, String ext) 
	{
		addQuestionText(text);							
		// final copies for use in the anonymous listeners
		final Integer qID = questionID;		
		final Answer answer = new Answer(this, questionID);
				
		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.question_spinner_layout,null);
		Spinner spinner = (Spinner) ll.findViewById(R.id.spinner);
		
		//create a list from the extendedData and add it to the adapter 

		String [] values = (SELECT_LABEL + "|" + ext).split("\\|");
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
			
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				
				String selected = parent.getItemAtPosition(pos).toString();
				if (DEBUG) Log.d("Samply", "ScoreActivity: Select question, selected = " + selected);
				// Any option whose text is exactly SELECT_LABEL is treated as the placeholder.
				if (!selected.equals(SELECT_LABEL)) {
					answer.answer = selected;
					answer.persist();
					map.put(qID, true);	
				}  else {
					map.put(qID, false);										
				}
				updateSaveButton();
            }

            // Nothing to record when the selection is cleared; the map entry keeps its last value.
            public void onNothingSelected(AdapterView<?> parent) { }
        });				
    			
		questionsLayout.addView(ll);		
	}
	
	private void addQuestionAB(int questionID, String text, String ext) 
	{
		addQuestionText(text);
		
		if (DEBUG) Log.d("Samply", "ScoreActivity: A/B question, ext = " + ext);
										
		// final copies for use in the anonymous listeners
		final Integer qID = questionID;		
		final Answer answer = new Answer(this, questionID);
		
		// ok, layout and button listener				
		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.question_a_b_layout,null);
		final TextView buttonA = (TextView) ll.findViewById(R.id.button1);
		final TextView buttonB = (TextView) ll.findViewById(R.id.button2);
			
		// Needs at least two |-separated parts, e.g. "Yes|No" labels the buttons Yes and No. With
		// one part, values[1] throws ArrayIndexOutOfBoundsException, and parts past the second are
		// ignored.
		String [] values = ext.split("\\|");			
		buttonA.setText(values[0]);
		buttonB.setText(values[1]);
																										
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				TextView textview = (TextView) v;
				
				if (DEBUG) Log.d("Samply","ScoreActivity: A/B question, answer = " + textview.getText().toString());
				
				// Only the other button is reset to grey here. The clicked one turns green below,
				// so exactly one button is highlighted after any click.
				switch (v.getId()) {
					case R.id.button1: //A						
						buttonB.setBackgroundColor(getResources().getColor(R.color.light_grey));
						buttonB.setTextColor(getResources().getColor(R.color.text_color));
						break;
					case R.id.button2: //B						
						buttonA.setBackgroundColor(getResources().getColor(R.color.light_grey));
						buttonA.setTextColor(getResources().getColor(R.color.text_color));
						break;
				}

				textview.setBackgroundColor(getResources().getColor(R.color.green));
				textview.setTextColor(Color.WHITE);
									
				// The stored answer is the visible button text, e.g. "No" for button B above.
				answer.answer = textview.getText().toString();
				answer.persist();
				
				// There is no way to unselect both buttons, so once clicked this question stays
				// answered.
				map.put(qID, true);
				updateSaveButton();            			
            }  
	    };	    
		buttonA.setOnClickListener(listener);
		buttonB.setOnClickListener(listener);    		              			    		
				
		questionsLayout.addView(ll);		
	}
	
	//we probably won't have anymore than 1 ratings question per offer, but this isn't true of other question types (at the moment)
	private void addQuestionRating(int questionID, String text) 
	{			
		if (DEBUG) Log.d("Samply", "ScoreActivity.addQuestionRating: starting");
	
		// final copy for use in the anonymous listener
		final int qID = questionID;		

		RatingBar.OnRatingBarChangeListener barChangeListener = new RatingBar.OnRatingBarChangeListener() {
		    public void onRatingChanged(RatingBar rBar, float fRating, boolean fromUser) {
		    	if (DEBUG) Log.d("Samply", "ScoreActivity: rating bar value= " + fRating);
	    		// A new Answer is built on every change and the float is stored as text, e.g. 3.5
	    		// becomes "3.5". The entry is never set back to false.
	    		Answer a = new Answer(ScoreActivity.this, qID);
	    		a.answer = String.valueOf(fRating);
	    		a.persist();
			
				map.put(qID, true);
				updateSaveButton();            										    	
			}        										
	    }; 				
		
		if (DEBUG) Log.d("Samply", "ScoreActivity.addQuestionRating: ONE");
		// Uses the fixed rating views from activity_score rather than an inflated row, which is
		// why only one rating question can be shown.
		RatingBar bar = (RatingBar) findViewById(R.id.fixed_rating_bar);
		if (DEBUG) Log.d("Samply", "ScoreActivity.addQuestionRating: TWO");
		TextView barQuestion = (TextView) findViewById(R.id.fixed_rating_question);
		barQuestion.setText(text);		
		// Both views are made visible only here, so with no rating question they keep whatever
		// visibility the layout gives them.
		barQuestion.setVisibility(View.VISIBLE);
		bar.setVisibility(View.VISIBLE);
	    bar.setOnRatingBarChangeListener(barChangeListener);
	}
	
    /**
     * Confirms leaving the scoring screen: yes opens HomeActivity, no only dismisses the dialog.
     */
    public static class CancelDialogFragment extends DialogFragment 
    {    
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
	    {
	    	// The cast relies on this fragment being shown by ScoreActivity, as onClick does.
	    	final ScoreActivity activity = (ScoreActivity) getActivity();
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("<p><br />")
	    	  .append("Are you sure?")
	    	  .append("<br />")
	    	  .append("</p>");
		    TextView msg = new TextView(activity);
		    msg.setText(Html.fromHtml(sb.toString()));
		    msg.setGravity(Gravity.CENTER_HORIZONTAL);
		    LinearLayout wrapper = new LinearLayout(activity);
		    wrapper.setOrientation(LinearLayout.VERTICAL);
		    wrapper.addView(msg);	    	

	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		    
			builder.setView(wrapper)			
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							Intent i  = new Intent(activity, HomeActivity.class);
							startActivity(i);
						}
					})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});									        									
	        AlertDialog dialog = builder.create();
		    // Styling is done in onShow because AlertDialog creates its buttons only when the
		    // dialog is shown; getButton would return null earlier.
		    dialog.setOnShowListener(new DialogInterface.OnShowListener() {			    			   
		       @Override
		       public void onShow(DialogInterface dialog) {
		    	  Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
		    	  Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
		    	  positiveButton.setBackgroundColor(getResources().getColor(R.color.orange));
		    	  positiveButton.setTextColor(Color.WHITE);
		    	  negativeButton.setBackgroundColor(getResources().getColor(R.color.green));
		    	  negativeButton.setTextColor(Color.WHITE);
		    	  positiveButton.invalidate();
		    	  negativeButton.invalidate();
		       }
		    });
		    return dialog;
	    }
    }    
    
    /**
     * Shown after a save; its text depends on the offer's points, and OK opens MySamplyActivity.
     */
    public static class CompleteDialogFragment extends DialogFragment 
    {
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
	    {        	
	    	final ScoreActivity activity = (ScoreActivity) getActivity();
	    	StringBuilder sb = new StringBuilder();
	    	// Points come from the activity's field, e.g. 50 gives "Nice one, you've just earnt 50
	    	// Samply points", while 0 gives just "Nice one."
	    	if (activity.offer.pointsForReviewing > 0) {
	    		sb.append("<p><br />")
		    	  .append("Nice one, you've just earnt ")
		    	  .append("<br /><b>")
		    	  .append(activity.offer.pointsForReviewing);
		    	  sb.append(" Samply points")
	    		    .append("</b>")
		    	    .append("<br />")
		    	  .append("</p>");    	  
	    	} else {	    		
	    		sb.append("<p><br />Nice one.</p>");
	    	}
	    	
	    	// This prompt is appended in both cases, after the points message.
	    	sb.append("<p><br />")
	    	  .append("Time for your next Samply?")
	    	  .append("<br />")
	    	  .append("</p>");    	  
	    	  
		    TextView msg = new TextView(activity);		    
		    msg.setText(Html.fromHtml(sb.toString()));
		    msg.setGravity(Gravity.CENTER_HORIZONTAL);
		    LinearLayout wrapper = new LinearLayout(activity);
		    wrapper.setOrientation(LinearLayout.VERTICAL);
		    wrapper.addView(msg);	    	

	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(wrapper)					
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							Intent i  = new Intent(activity, MySamplyActivity.class);
							startActivity(i);							
						}
					});
						       
	    	AlertDialog dialog = builder.create();
		    // Same onShow timing as in CancelDialogFragment, here colouring the single OK button
		    // green.
		    dialog.setOnShowListener(new DialogInterface.OnShowListener() {			    			   
		       @Override
		       public void onShow(DialogInterface dialog) {
		    	   Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
		    	   positiveButton.setBackgroundColor(getResources().getColor(R.color.green));
		    	   positiveButton.setTextColor(Color.WHITE);
		    	   positiveButton.invalidate();
		       }
		    });
	    	    
		    return dialog;
	    }
    }      
}
