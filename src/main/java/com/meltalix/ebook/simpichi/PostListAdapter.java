/*
 * Builds rows for PostItem entries, choosing a text-only row or one of two icon layouts from the
 * showIconInPostList integer resource and the template value. The constructors store the context
 * and template, then instanceImageLoader sets up the shared ImageLoader singleton and the display
 * options, but only when icons are shown. getView inflates a row once and caches its views in a
 * ViewHolder stored as the row's tag. On every call it colors the title by the visited flag, sizes
 * grid cells to columnWidth for template 2, and starts an asynchronous icon load whose listener
 * shows and hides that row's progress spinner.
 */
package com.meltalix.ebook.simpichi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class PostListAdapter extends ArrayAdapter<PostItem> {

	private ImageLoader imageLoader;
	/**
	 * Stays 0 with the one-argument constructor and is only read when template is 2.
	 */
	private int columnWidth = 0;
	/**
	 * The value 2 selects the grid row layout with square icons; any other value uses post_row1.
	 */
	private int template = 1;
	/**
	 * Shared across calls: each getView reassigns it from the new or recycled row before using it,
	 * so it only holds the current row's views during that call.
	 */
	ViewHolder holder = null;
	Context context;
	
	/**
	 * Built in instanceImageLoader only when the icon setting is 1; otherwise it stays null.
	 */
	DisplayImageOptions options;

	/**
	 * Keeps template 1 and a column width of 0; SearchActivity builds its results list this way.
	 */
	public PostListAdapter(Context context) {
		super(context, 0);

		this.context = context;
		template = 1;
		// Must run after context and template are set, because instanceImageLoader reads both.
		instanceImageLoader();

	}

	public PostListAdapter(Context context, int columnWidth, int template) {
		super(context, 0);

		this.context = context;
		this.columnWidth = columnWidth;
		this.template = template;
		Log.d("template", "template " + template);
		instanceImageLoader();
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflation and view lookup happen only for a new row; recycled rows reuse the holder
		// stored in their tag.
		if (convertView == null) {

			// Any value other than 1 gives the text-only row.
			if (Settings.getInt(context,R.integer.showIconInPostList) != 1) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.row_text, null);
				
			} else {
				if (template == 2) {
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.post_row2, null);
				} else {
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.post_row1, null);

				}
			}
			holder = new ViewHolder();

			holder.titleTv = (TextView) convertView.findViewById(R.id.row_title);
			// The icon lookup runs for any nonzero setting; an exception here is ignored and
			// leaves the holder's icon fields unset.
			if (Settings.getInt(context,R.integer.showIconInPostList)!= 0) {
				try {
					holder.iconIv = (ImageView) convertView.findViewById(R.id.row_icon);
					holder.imageAware =  new ImageViewAware(holder.iconIv, false);
				} catch (Exception e) {
				}
			}

			
			// Both casts need the adapter to be created with an Activity context.
			Helper.changeFont((Activity) context, holder.titleTv,
					Helper.getFont((Activity) context));

		
			// Storing the holder as the tag is what lets the else branch skip findViewById for
			// recycled rows.
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
			
		}
		
		final PostItem item = getItem(position);
		// Visited items are gray; the row's own color is set back for the others, as rows are
		// recycled.
		if (item.visited){
			holder.titleTv.setTextColor(Color.parseColor("#777777"));
		}else
			holder.titleTv.setTextColor(Color.parseColor("#212121"));
		
		// Icon sizing and loading run for any nonzero setting.
		if (Settings.getInt(context,R.integer.showIconInPostList)!= 0) {
			if (template == 2) {
				// For example, a columnWidth of 200 gives a 200-pixel-wide cell holding a 192 by
				// 192 icon.
				RelativeLayout layoutItem = (RelativeLayout) convertView
						.findViewById(R.id.lay_grid);
				// set item width to the column width and size the
				// image view as a square of almost the same width
				layoutItem.setLayoutParams(new AbsListView.LayoutParams(
						columnWidth, AbsListView.LayoutParams.WRAP_CONTENT));
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						columnWidth - 8, columnWidth - 8);
				holder.iconIv.setLayoutParams(param);



			}

			// The spinner is not cached in the holder, so it is looked up on each call; the
			// listener captures this row's spinner.
			final ProgressBar spinner = (ProgressBar)convertView.findViewById(R.id.loading);

			SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
				@Override
			     public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
			     }
			 
			     @Override
			     public void onLoadingFailed(String imageUri, View view,
			     FailReason failReason) {
			    	 spinner.setVisibility(View.GONE);
			     }
			 
			     @Override
			     public void onLoadingComplete(String imageUri, View view,
			     Bitmap loadedImage) {
			    	 spinner.setVisibility(View.GONE);
			     }
			 };
			
			// A non-empty icon URI is loaded into the holder's ImageAware with the built options,
			// and exceptions from displayImage are ignored; a null or empty icon shows the
			// launcher drawable directly.
			if (item.icon != null && !item.icon.equals(""))
				try{
					imageLoader.displayImage(item.icon, holder.imageAware,options,listener);

					
				} catch (Exception e) {
				}
					
			else if (item.icon != null && !item.icon.equals(""))
				imageLoader.displayImage("drawable://2130837642", holder.imageAware,options,listener );
			else
				holder.iconIv.setImageResource(R.drawable.ic_launcher);
		}
		

		holder.titleTv.setText(item.title);

		return convertView;
	}

	/**
	 * Caches one row's views so a recycled row needs no findViewById; imageAware wraps iconIv for
	 * the image loader.
	 */
	private class ViewHolder {
		TextView titleTv;
		ImageAware imageAware;
		ImageView iconIv;

	}
	/**
	 * Runs only when showIconInPostList is exactly 1. For template 2 a failed load shows
	 * img_selector; for other templates a failed load shows the launcher icon and img_selector
	 * appears while loading. Both use a corner radius read from the RoundedBitmapDisplayer integer
	 * resource and show the launcher icon for an empty URI. The loader is initialized each time an
	 * adapter is built with icons on.
	 */
	private void instanceImageLoader(){
		if (Settings.getInt(context,R.integer.showIconInPostList) == 1) {
			imageLoader = ImageLoader.getInstance();
			if (template==2) 
					options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher)
															 .cacheInMemory(true).showImageOnFail(R.drawable.img_selector)
															 .resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
															 .bitmapConfig(Bitmap.Config.ARGB_8888)
															 .displayer(new RoundedBitmapDisplayer(Settings.getInt(context,R.integer.RoundedBitmapDisplayer) ))
															 .build();
			else 
				options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher)
						 .showImageOnFail(R.drawable.ic_launcher)
						 .showImageOnLoading(R.drawable.img_selector)
						 .cacheInMemory(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new RoundedBitmapDisplayer(Settings.getInt(context,R.integer.RoundedBitmapDisplayer))).build();
	
			// Three download threads below normal priority, a FIFO queue, a 20 MB memory cache and
			// a disk cache of 50 MB or 100 files.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			        .threadPoolSize(3)
			        .threadPriority(Thread.NORM_PRIORITY - 1)
			        .tasksProcessingOrder(QueueProcessingType.FIFO)
			        .denyCacheImageMultipleSizesInMemory()
			        .memoryCacheSize(20 * 1024 * 1024)
			        .memoryCacheSizePercentage(50)
			        .diskCacheSize(50 * 1024 * 1024)
			        .diskCacheFileCount(100)

			        .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
			        .writeDebugLogs()
			        
			        .build();
			imageLoader.init(config);
		}
	}
}
