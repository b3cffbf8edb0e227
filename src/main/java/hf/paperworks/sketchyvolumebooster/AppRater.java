/*
 * Decides when to show a rate-this-app dialog and shows it, keeping its counters in the "apprater"
 * preferences. doRate counts its own calls in "launch_count" and checks the launch and day
 * thresholds. When both pass, it calls showRateDialog and stores the current time. The
 * "dontshowagain" flag, which only the dialog's rate button sets, makes every later doRate return
 * true at once.
 */
package hf.paperworks.sketchyvolumebooster;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AppRater 
{
	private final static int DAYS_UNTIL_PROMPT = 0;
	  private final static int LAUNCHES_UNTIL_PROMPT = 0;  
	 
	  private Context context;  
	  private SharedPreferences prefs = null;
	  /**
	   * Held only in memory, so one instance shows at most one dialog; a new AppRater starts at
	   * true again.
	   */
	  private Boolean showDialog = true;
	  
	  public AppRater(Context context) {
	    this.context = context;
	    this.prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE); 
	  }

	  /**
	   * Returns false when the count is below the threshold or a dialog was just shown, and true
	   * when prompting is switched off or the wait has not passed.
	   */
	  public Boolean doRate() {
			
			if (!showDialog || prefs.getBoolean("dontshowagain", false)) { return true ; }
			
			SharedPreferences.Editor editor = prefs.edit(); 
			
			// Increment launch counter
			long launch_count = prefs.getLong("launch_count", 0) + 1;		
			editor.putLong("launch_count", launch_count);		
			// The count is committed before any check, so every call counts, even one that returns
			// early.
			editor.commit();
			
			// With LAUNCHES_UNTIL_PROMPT at 0 and launch_count at least 1, this branch is never
			// taken.
			if(LAUNCHES_UNTIL_PROMPT > launch_count) {
				return false;
			}
			  		
			
			// Get date of first launch
			Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		
			// Wait at least n days before opening   
			if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// With DAYS_UNTIL_PROMPT at 0 the sum is the stored time itself, which is 0 or a past
			// moment, so the first call that gets here shows the dialog.
			if (System.currentTimeMillis() >= date_firstLaunch + 
				(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog(editor);
				// Rewritten every time the dialog appears, so it holds the last prompt time rather
				// than the first launch.
				editor.putLong("date_firstlaunch", System.currentTimeMillis());
				editor.commit();
				showDialog = false;		
				return false;		
			}
			}  		
			return true;
		}
	  public void showRateDialog(final SharedPreferences.Editor editor) {
	    final Dialog dialog = new Dialog(context);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    dialog.setContentView(R.layout.rate_dialog);
	    
	    Button ilove_it = (Button) dialog.findViewById(R.id.i_love_it);
	    ilove_it.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				  try {
				  context.startActivity(new Intent(Intent.ACTION_VIEW, 
				    Uri.parse("market://details?id=" + context.getPackageName())));				
				  } catch (ActivityNotFoundException e) {
					  // No store app: the choice is still saved below.
				  }
				  
					// The flag is saved even when no store app could be opened.
					SharedPreferences.Editor editor = prefs.edit(); 
				  editor.putBoolean("dontshowagain", true);  	
				  editor.commit();
				  dialog.dismiss();
			}
		});
	    
	    Button later_button = (Button) dialog.findViewById(R.id.maybe_later);
	    // Only dismisses, leaving "dontshowagain" unset so a later AppRater may prompt again.
	    later_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();				
			}
		});
	    //hide cool button
	      Button cool_button = (Button) dialog.findViewById(R.id.another_cool_app_btn);
	      cool_button.setVisibility(View.GONE);	    
	    
	    dialog.show();
	  }
}
