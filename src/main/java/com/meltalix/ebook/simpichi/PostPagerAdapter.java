/*
 * Supplies ViewPager pages for a PagerSlidingTabStrip, one page per entry in the icon array.
 * instantiateItem chooses a layout by the page's icon resource and hands the inflated view to the
 * hosting showContent activity to fill, so the context must be a showContent instance. Each page's
 * view is its own key: destroyItem removes it and isViewFromObject compares by identity.
 */
package com.meltalix.ebook.simpichi;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

public class PostPagerAdapter extends PagerAdapter implements
        PagerSlidingTabStrip.IconTabProvider {
	int pageSort[];
    private int[] ICONS;

   private Context context;

    /**
     * The FragmentManager argument is not kept.
     */
    public PostPagerAdapter(FragmentManager fm, int[] ICONS,int[] pageSort, Context ctx) {
        this.pageSort = pageSort;
    	this.ICONS = ICONS;
        this.context = ctx;
    }

    @Override
    public int getCount() {
        // getPageIconResId indexes the same array, so every position the pager asks for lies in 0
        // to length minus 1.
        return ICONS.length;
    }



    @Override
    public int getPageIconResId(int position) {
        return ICONS[position];
    }
   
     @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	Log.d("instantiateItem","instantiateItem "+position);
            int image = getPageIconResId(position);
    		
    		View view = null;
        LayoutInflater inflater;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The download icon gives the files page. The home icon gives a web view when
        // showOnTextView is 0 and a text view otherwise. ic_about_1 gives the video page.
        switch(image){

    		  case R.drawable.tab_download: 
    			 view = inflater.inflate(R.layout.post_files_target , container, false);
    			 ((showContent) context).showPostFiles(view);
	      
    		  		break;
    		  case R.drawable.tab_home: 
    			  if (Settings.getInt(context,R.integer.showOnTextView)==0 ){   			  
    				  
    				  view = inflater.inflate(R.layout.post_content_web_view, null);  
    				  ((showContent)context).showContentInWebView(view);

    			  }
    			  else 
    				{  								 
           		 view = inflater.inflate(R.layout.post_content_text_view, null);    		
 				 ((showContent)context).showContentInTextView(view);
    			  }		
    			
        		break;
     
    		  case R.drawable.ic_about_1:
                  view = inflater.inflate(R.layout.post_video, null);
                  ((showContent)context).showVideoView(view);
  
    	        break;


            default: 
        		break;
        }

        // Index 0 puts each new page first among the container's children.
        container.addView(view, 0);

        return view;

    }

  
    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);

    }
    
}
