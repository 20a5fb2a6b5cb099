/*
 * Shows the user's favourited posts in a dialog, reading every row of tbl_posts with faved=1,
 * newest favourite first, into a PostListAdapter and closing the cursor and database before
 * returning the view. Tapping a row starts showContent with the post's ids and title. When post
 * icons are enabled, the launch waits 250 ms while the row icon spins once. The shared
 * loadingAnimate flag links the click handler and the timer task. onStart widens the dialog window
 * to the screen width minus 24 dp.
 */
package com.meltalix.ebook.simpichi;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class FavedPosts extends DialogFragment 

{	
	/**
	 * Set by the click handler on the UI thread and cleared by the timer task on the Timer's own
	 * thread, hence volatile. While it is true, a further tap is swallowed and only clears the
	 * flag, so it does not start a second launch.
	 */
	volatile Boolean loadingAnimate=false;
	public FavedPosts()
	{
		super();
	}
	
	public static FavedPosts newInstance() 
	{
		FavedPosts f = new FavedPosts();
		
        return f;
    }
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	
		// getDialog() is null when the fragment is shown as an ordinary embedded fragment.
		// FEATURE_NO_TITLE has to be requested before the dialog's content is set, which is why
		// this happens here rather than later.
		if (getDialog() != null) 
		{
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}
		
		View root = inflater.inflate(R.layout.faved_posts_dialog, container, false);
		ListView lv = (ListView) root.findViewById(R.id.faved_posts_dialog);
		
		DbHelper dbh=new DbHelper(getActivity());
		SQLiteDatabase db=dbh.open();
		
		
		
		Cursor posts=db.rawQuery("select * from tbl_posts where faved=1 order by favedTime desc", null);
		
		// With no favourites a toast is shown and no adapter is attached, so the list keeps
		// whatever visibility the layout gives it.
		if(posts.getCount()==0){Toast.makeText(getActivity(), R.string.emptyList, Toast.LENGTH_SHORT).show();}
		if(posts.getCount()>0)
		{
			// The do/while reads the current row before advancing, so the cursor must first be
			// placed on row one. The count check above guarantees that row exists.
			posts.moveToFirst();
			final ArrayAdapter<PostItem> postsAdapter=new PostListAdapter(getActivity());
			PostItem item;
			
			do
			{
            	// Columns are looked up by name on every row, so the order of columns in tbl_posts
            	// does not matter.
            	item=new PostItem(posts.getString(posts.getColumnIndex("title")), posts.getLong(posts.getColumnIndex("id")),posts.getLong(posts.getColumnIndex("onlineId")), posts.getString(posts.getColumnIndex("img")),false,0,0L);
            	postsAdapter.add(item);
            }while(posts.moveToNext());
			
			lv.setVisibility(View.VISIBLE);
			
			
			lv.setAdapter(postsAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

            			@Override
            			public void onItemClick(AdapterView<?> arg0, View view,final  int position,
            					long arg3) {
            				if(loadingAnimate)
            				{loadingAnimate=false;}
            				else
            				{final Intent intent=new Intent(getActivity(), showContent.class);
            				intent.putExtra("postId", postsAdapter.getItem(position).ofId);
        	    	        intent.putExtra("ofId", postsAdapter.getItem(position).ofId);
        	    	        intent.putExtra("onId", postsAdapter.getItem(position).onId);
        	    	        intent.putExtra("title", postsAdapter.getItem(position).title);
        	    	        int animateTime=0;
        	    	        // With the setting at 0 no spin runs, animateTime stays 0 and the
        	    	        // activity is scheduled at once. Otherwise the 250 ms delay matches
        	    	        // the duration in animateLv.
        	    	        if(Settings.getInt(getActivity(), R.integer.showIconInPostList)!=0)
        	    	        	{loadingAnimate=true;animateTime=250;animateLv(view.findViewById(R.id.row_icon));}
        	    	        // The launch always goes through a Timer, so it runs off the UI thread
        	    	        // even when the delay is 0.
        	    	        new Timer().schedule(new TimerTask(){
								

								@Override
								public void run() 
								{
									startActivity(intent);
									loadingAnimate=false;
								}
								
							}, animateTime);
            				}

            			}
            			
            		});
		}
		// The cursor is fully copied into the adapter before it and the database close, so the
		// list never reads it afterwards.
		posts.close();
		db.close();

		return root;
	  
 }
	
	/**
	 * A single 0 to 360 degree rotation. Its 250 ms duration must stay in step with animateTime in
	 * the click handler, or the activity opens mid-spin.
	 */
	protected void animateLv(View myView) 
	{
	    AnimatorSet set = new AnimatorSet();
	     
	    set.playTogether(ObjectAnimator.ofFloat(myView, "rotation",0, 360));
	     
	    set.setDuration(250).start();
	}
    @Override
    public void onStart() {
        super.onStart();

        // safety check
        if (getDialog() == null)
            return;

        int dialogWidth = getDialog().getWindow().getAttributes().width  ;
        int width=0;
        // Display.getSize only exists from API 13, HONEYCOMB_MR2. Older devices fall back to
        // getWidth.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
		    display.getSize(size);
		    width = size.x;
        } else {
            Display display = getActivity().getWindowManager().getDefaultDisplay(); 
            width = display.getWidth();  // deprecated
        }
        // 24 dp converted to pixels for this screen. For example, at density 3.0 that is 72 px, so
        // a 1080 px wide screen gives a dialog 1008 px wide.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        width -= padding ;
        // Only the width changes. The height is kept from the window's current layout attributes.
        int height = getDialog().getWindow().getAttributes().height;

        getDialog().getWindow().setLayout(width, height);
    }
	
 }
