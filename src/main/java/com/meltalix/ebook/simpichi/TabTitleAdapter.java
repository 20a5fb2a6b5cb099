/*
 * Turns TabTitleItem entries into tabs_item_row rows, each with a title in the app font and an
 * optional icon loaded through the Universal Image Loader singleton. The constructor reads the
 * showIconInSlideMenu setting once to decide whether the loader and its display options are set
 * up. getView then loads a non-empty icon URI, falls back to the tab_list drawable for a null or
 * empty one, or leaves the icon alone when icons are off.
 */
package com.meltalix.ebook.simpichi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class TabTitleAdapter extends ArrayAdapter<TabTitleItem>{
	/**
	 * Shared by all getView calls; it points only at the holder of the row being filled.
	 */
	ViewHolder holder = null;
	private Context context;  
	private ImageLoader imageLoader;
	DisplayImageOptions options;
/** 
* Construct the class 
* @param context from the activity 
* 
*/
public TabTitleAdapter(Context context) { 
	// Resource id 0 is passed because getView inflates tabs_item_row itself.
	super(context,0); 
	this.context=context;
	instanceImageLoader();
} 

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(
					R.layout.tabs_item_row, null);

			holder = new ViewHolder();
			holder.titleTv = (TextView) row.findViewById(R.id.tabTitle);
			holder.iconIv = (ImageView) row.findViewById(R.id.tabIcon);
			// The font is applied only when a row is inflated, and recycled rows keep it; context
			// must be an Activity for these casts.
			Helper.changeFont((Activity)context, holder.titleTv,Helper.getFont((Activity)context));
			row.setTag(holder);

		} else {
			holder = (ViewHolder) row.getTag();
		}
		// A recycled row is filled again with this position's title and icon.
		TabTitleItem item = getItem(position);
		holder.titleTv.setText(item.title);
		Log.d("item.icon", "item.icon "+item.icon);
		// imageLoader stays null when icons are off, so the icon view keeps whatever it showed
		// when inflated or recycled.
		if(imageLoader != null){
			if(item.icon != null && !item.icon.equals("")){
				imageLoader.displayImage(item.icon, holder.iconIv, options);
			}else if(item.icon !=null && !item.icon.equals("")){
				imageLoader.displayImage("drawable://2130837680", holder.iconIv, options);
			}else{
				holder.iconIv.setImageResource(R.drawable.tab_list);
			}
		}

		return row;
	}

	private class ViewHolder {
		TextView titleTv;
		ImageView iconIv;
	}
	private void instanceImageLoader(){
		// Only a value of 1 sets up the loader and options; any other value leaves both null.
		if(Settings.getInt(context,R.integer.showIconInSlideMenu) == 1){
			imageLoader= ImageLoader.getInstance();
			options= new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_launcher)
			.showImageForEmptyUri(R.drawable.ic_launcher)
			.cacheInMemory(true)
			.resetViewBeforeLoading(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.displayer(new RoundedBitmapDisplayer(Settings.getInt(context, R.integer.RoundedBitmapDisplayer)))
			.build();
			
			// Create global configuration and initialize ImageLoader with this
			// configuration
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context).threadPoolSize(3)
					.threadPriority(4)
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.denyCacheImageMultipleSizesInMemory().memoryCacheSize(20971520)
					.memoryCacheSizePercentage(50)
					.diskCacheSize(50 * 1048576).diskCacheFileCount(100)
					.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
					.writeDebugLogs().build();
			// Configures the app-wide ImageLoader singleton, with memoryCacheSize set to 20 MB
			// (20971520 = 20 × 1048576) and a 50 MB disk cache of at most 100 files.
			imageLoader.init(config);
		}
	}
}
