/*
 * Drives the sliding side menu. It inflates sliding_menu, sets the app font on the menu labels,
 * and gives each entry a short spin of its icon. After 150 ms on a Timer thread the entry's action
 * runs: opening downloads, the about dialog or favourites, rating in the store, exiting, or
 * toggling the messages panel. It also loads notifications joined with their posts into a
 * NotificationAdapter, and tapping a message opens showContent for that post. The download and
 * rating entries are hidden when their settings turn them off.
 */
package com.meltalix.ebook.simpichi;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.meltalix.ebook.view.ExpandableHeightListView;

import java.util.Timer;
import java.util.TimerTask;

public class slideMenuFragment extends SherlockFragment {
	/**
	 * Tracks the messages toggle: false means staticIc is showing, so the first tap hides it and
	 * sets this to true, and each later tap flips both back.
	 */
	Boolean opened = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sliding_menu, container, false);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Helper.changeFont(getActivity(),getActivity().findViewById(R.id.exitTV),null); 
		Helper.changeFont(getActivity(),getActivity().findViewById(R.id.openDownloadActivityBtn),null);
		Helper.changeFont(getActivity(),getActivity().findViewById(R.id.openFaved),null);
		Helper.changeFont(getActivity(),getActivity().findViewById(R.id.star),null);
		Helper.changeFont(getActivity(),getActivity().findViewById(R.id.infoTV),null);
		Helper.changeFont(getActivity(),getActivity().findViewById(R.id.menuTv),null);
		// Any value other than 1 hides the download entry, so its click handler is attached only
		// when the entry is shown.
		if(Settings.getInt(getActivity(),R.integer.hasDownloadIcon)!=1)
			getView().findViewById(R.id.slideDownload).setVisibility(View.GONE);
		else
			getView().findViewById(R.id.slideDownload).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					animateRotate(view.findViewById(R.id.download_ic));
					// The 150 ms delay lets the 149 ms rotation finish before the action runs; the
					// TimerTask runs on the Timer's own thread, not the UI thread.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {	

							Intent i = new Intent(getActivity(), DownloadList.class);
							startActivity(i);

						}
					}, 150);

				}
			});
		getView().findViewById(R.id.slideAbout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				animateRotate(view.findViewById(R.id.info_ic));
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {	


						QuickContactFragment q = new QuickContactFragment();
						q.show(getActivity().getSupportFragmentManager(), "QuickContactFragment");
					}
				}, 150);

			}
		});
		getView().findViewById(R.id.slideExit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				animateRotate(view.findViewById(R.id.exit_ic));
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {	
						getActivity().finish();
					}
				}, 150);
			}
		});
		// Final so that the delayed runnable below can change its visibility.
		final RelativeLayout staticTarget =(RelativeLayout)getView().findViewById(R.id.staticIc);
		getView().findViewById(R.id.slideMessages).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				animateRotate(view.findViewById(R.id.Messages_ic));
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {	
						// The visibility change is posted to the UI thread because the TimerTask
						// runs on the Timer's thread.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(opened)
								{	staticTarget.setVisibility(View.VISIBLE);
								opened=false;
								}
								else
								{
									staticTarget.setVisibility(View.GONE);
									opened=true;
								}
							}
						});
						
					}
				}, 150);

			}
		});
		getView().findViewById(R.id.slideFaved).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				animateRotate(view.findViewById(R.id.faved_ic));
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {	
						FavedPosts dialog=new  FavedPosts();
						dialog.show(getActivity().getSupportFragmentManager(), "FavedPosts");
					}
				}, 150);
				
			}
		});
		// A starRate of 0 hides the rate entry; any other value keeps it and links it to the
		// store.
		if(Settings.getInt(getActivity(),R.integer.starRate)==0) getView().findViewById(R.id.slideStar).setVisibility(View.GONE);
		else  getView().findViewById(R.id.slideStar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				animateRotate(view.findViewById(R.id.star_ic));
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {	
						Intent intent = new Intent(Intent.ACTION_VIEW);
		                // The market: URI names this app's own package, so the store opens this
		                // app's details page.
		                intent.setData(Uri.parse("market://details?id=" + 
		                		getActivity().getApplicationContext().getPackageName()));
		                startActivity(intent);

						}
				}, 150);
				
			}
		});
		ExpandableHeightListView lv=(ExpandableHeightListView)getView().findViewById(R.id.messagesLv);
		DbHelper dbh=new DbHelper(getActivity());
		SQLiteDatabase db=dbh.open();
		// Each notification is joined to its post, newest date first and, for equal dates, highest
		// notification id first; the inner join drops notifications with no matching post.
		final Cursor messages=db.rawQuery("select tbl_posts.id as postId,tbl_posts.title as postTitle," +
				"tbl_notifications.description,tbl_notifications.title from tbl_notifications " +
				"join tbl_posts on tbl_posts.id=tbl_notifications.postId order by tbl_notifications.date " +
				"desc,tbl_notifications.id desc", null);
		Log.d("aaaaa", "messages "+messages.getCount());
		// With no rows the list gets no adapter and no click listener.
		if (messages.getCount() > 0) {
			messages.moveToFirst();
			ArrayAdapter<NotificationItem> messagesAdapter = new NotificationAdapter(getActivity());
			// Rows are added in cursor order, so a list position equals the cursor row index that
			// the click handler below moves to.
			do{
				messagesAdapter.add((new NotificationItem(messages.getString(messages.getColumnIndex("title")), 
						messages.getString(messages.getColumnIndex("description")),
						messages.getInt(messages.getColumnIndex("postId")) )));
			}while(messages.moveToNext());
			
			lv.setAdapter(messagesAdapter); 
			lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Reads the tapped row's post id and post title from the kept cursor and
					// passes them to showContent as ofId and title.
					messages.moveToPosition(position);
					long postId=messages.getLong(messages.getColumnIndex("postId"));
					String title=messages.getString(messages.getColumnIndex("postTitle"));
					Intent i=new Intent(getActivity(), showContent.class);
					i.putExtra("ofId",  postId);
					i.putExtra("title",  title);
					startActivity(i);
				}
			});
		
		}
		db.close();	
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Fills notification_row rows with each item's title and description, reusing recycled rows
	 * through the ViewHolder kept in their tag.
	 */
	public class NotificationAdapter extends ArrayAdapter<NotificationItem> {
		ViewHolder holder;
		public NotificationAdapter(Context context) {
			super(context, 0);
			Log.d("dasdas", "adsasdass");

		}

		@Override
		public View getView(final int position, View row, ViewGroup parent) {

			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(
						R.layout.notification_row, null);
				holder = new ViewHolder();
				holder.title = (TextView) row.findViewById(R.id.row_not_title);
				holder.description=(TextView)row.findViewById(R.id.row_not_desc);

				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			holder.title.setText(getItem(position).title);
			holder.description.setText(getItem(position).description);
			return row;
		}

		public class ViewHolder {
			TextView title,description;
		}

	}
	/**
	 * One message: the notification's title and description and the id of the post it belongs to.
	 */
	private class NotificationItem {
		public NotificationItem(String title, String description,long postId) {
			super();
			this.title = title;
			this.description = description;
			this.postId=postId;
		}

		public String title,description;
		public long postId; 
	}
	/**
	 * Sizes a ListView to show every row without scrolling. Each row is built fresh and measured
	 * with unspecified constraints, the heights are summed, and count − 1 divider heights are
	 * added. For example, three rows of 40 px with 2 px dividers give 120 + 2 × 2 = 124 px.
	 */
	public static void getTotalHeightofListView(ListView listView) {

		ListAdapter mAdapter = listView.getAdapter();           

		int totalHeight = 0;

		for (int i = 0; i < mAdapter.getCount(); i++) {
			View mView = mAdapter.getView(i, null, listView);

			mView.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 

					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

			totalHeight += mView.getMeasuredHeight();
			Log.w("HEIGHT" + i, String.valueOf(totalHeight));

		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();

		params.height = totalHeight

				+ (listView.getDividerHeight() * (mAdapter.getCount() - 1));

		listView.setLayoutParams(params);

		listView.requestLayout();  }
	/**
	 * Spins the view one full turn in 149 ms, just under the 150 ms that the menu actions wait
	 * before running.
	 */
	protected void animateRotate(View myView) 
	{
		AnimatorSet set = new AnimatorSet();
		set.playTogether(
				ObjectAnimator.ofFloat(myView, "rotation", 0, 360f)
				);
		set.setDuration( 149 ).start();
	}


}
