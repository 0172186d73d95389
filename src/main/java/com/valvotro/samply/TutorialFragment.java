/*
 * Renders one page of a four-step tutorial, chosen by a page number held in the fragment's
 * arguments. newInstance packs that number and a skip flag into a Bundle. onCreateView reads them
 * back to fill the title, the HTML body and the skip control. The last page relabels the skip
 * control, and whenever the control is shown it opens AccessActivity.
 */
package com.valvotro.samply;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TutorialFragment extends Fragment implements Constants {
	
	private View v;

   /**
    * Create a new instance of the fragment
    */
   public static final TutorialFragment newInstance(int pageNumber, Boolean showSkip) {

      TutorialFragment f = new TutorialFragment();
      Bundle bdl = new Bundle(1);
      bdl.putInt("extraTutorialPageNumber", pageNumber);
      // showSkip is unboxed by putBoolean, so it must not be null.
      bdl.putBoolean("SHOW_SKIP", showSkip);
      // Values go into arguments rather than fields so the framework can restore them if it
      // recreates the fragment.
      f.setArguments(bdl);
      return f;

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      // get page number using the bundle from newInstance
      int pageNumber = getArguments().getInt("extraTutorialPageNumber");
      
      // Falls back to true when the key is absent.
      Boolean showSkip = getArguments().getBoolean("SHOW_SKIP", true);
      
      v = inflater.inflate(R.layout.fragment_tutorial, container, false);
      
      TextView title = (TextView) v.findViewById(R.id.tutorial_title);
      TextView text = (TextView) v.findViewById(R.id.tutorial_text);
      TextView skip = (TextView) v.findViewById(R.id.skip);
      
      StringBuilder sb = new StringBuilder();
      
      // Page numbers outside 1 to 4 leave the title, text and skip label as the layout defines
      // them.
      switch (pageNumber) {
      
      	case 1:
      		
      		title.setText("Step 1");
      		
      		sb.append("<p>")
				.append("Select a Samply that takes your fancy")
			.append("</p>");
      		
      		text.setText(Html.fromHtml(sb.toString()));
      		
      		break;
      		
      	case 2:
      		
      		title.setText("Step 2");
      		
      		sb.append("<p>")
      			.append("Some products will need to be collected")
      		.append("</p>");
      		sb.append("<p>")
			.append("Others we'll pop in the post for you")
			.append("</p>");
      		
      		text.setText(Html.fromHtml(sb.toString()));
      		
      		break;
      		
      	case 3:
      		
      		title.setText("Step 3");
      		
      		sb.append("<p>")
				.append("Your opinion is important")
			.append("</p>");
      		sb.append("<p>")
				.append("Tell us what you thought and earn yourself some sparkly Samply points")
			.append("</p>");
      		
      		text.setText(Html.fromHtml(sb.toString()));
      		
      		break;
      		
      	case 4:
      		
      		title.setText("Step 4");
      		
      		sb.append("<p>")
				.append("Fill up your Samply points")
			.append("</p>");
      		sb.append("<p>")
				.append("Unlock new Samplys & earn yourself a PayPal credit.");
      		sb.append("<p>")
				.append("<b>#ItPaysToSay</b>")
			.append("</p>");
      		
      		text.setText(Html.fromHtml(sb.toString()));
      		
      		// Only the last page swaps the skip label, turning it into the start action.
      		skip.setText(R.string.lets_start);
      		
      		break;
      	
      }
      
      if (showSkip) {
    	  
    	  // Every page shares this action: it launches AccessActivity without finishing the host
    	  // activity.
    	  skip.setOnClickListener(new View.OnClickListener(){
    		    @Override
    		    public void onClick(View v) {
    		    	Intent i = new Intent(getActivity(), AccessActivity.class);
	        		startActivity(i);
    		    }
    	  });
    	  
      } else {
    	  
    	  // GONE rather than INVISIBLE, so the hidden control takes no layout space.
    	  skip.setVisibility(View.GONE);
    	  
      }
      
      return v;

   }
   
}
