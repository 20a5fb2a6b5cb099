/*
 * Shows one tab's posts as a list or a three-column grid, and loads more posts as the user nears
 * the end. The first page comes from the "jsonTab" argument, or from saved state after a restore.
 * OnScroll measures the visible range and calls addToListView, which either starts a
 * getMoreFromCat HTTP task or, when forceOffline is set, reads pages of 40 rows from the local
 * SQLite tbl_posts table. Both paths append to the adapter and to tinyPostList in step. Shared
 * flags coordinate the spinner, the timeout watchdog, the retry dialog and the end of paging. The
 * database is reopened in onResume and closed in onPause.
 */
package com.meltalix.ebook.simpichi;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.meltalix.ebook.view.ExpandableHeightGridView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostList extends SherlockFragment {
	/**
	 * Replaced in onCreate by the "template" argument. A missing key gives 0, which falls to the
	 * default branches and uses the list layout.
	 */
	private int template = 2;

	public int tabId;
	public String tabTitle;
	public int storable;
	private JSONObject jsonTab;
	DbHelper dbh;
	SQLiteDatabase db;
	JSONArray postList;
	Boolean fromCache = false;
	boolean forceOffline = false;
	boolean stopRequest = false;
	Boolean iCancled = false;
	Boolean successRequest = false;
	Boolean finishedPostCat = false;
	Boolean running = true;
	PostListAdapter adapter;
	/**
	 * True between startLoading and cancelLoading; OnScroll will not request another page while it
	 * is set.
	 */
	private boolean flag_loading = false;
	AlertDialog alertDialog;
	int animateTime = 250;
	AbsListView postView = null;
	boolean isVisibleToUser = false;
	/**
	 * Holds title, ofId, onId and type for each loaded item, in the same order as the adapter. A
	 * click passes the whole array plus the clicked position, so both indices must stay aligned.
	 */
	JSONArray tinyPostList = new JSONArray();
	private int position;
	public int totalItems;
	AsyncTask<String, Void, String> asyncTask;
	private BroadcastReceiver mReciever;
	private IntentFilter mIntentFilter;
	ProgressBar loading;
	Boolean loadingAnimate = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The receiver is registered only when this filter and mReciever both exist, so the filter
		// must be built before onResume.
		mIntentFilter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
		View view;
		switch (template) {
		case 1:
			view = inflater.inflate(R.layout.post_list_template1, container,
					false);
			break;
		case 2:
			view = inflater.inflate(R.layout.post_list_template2, container,
					false);
			break;
		default:
			view = inflater.inflate(R.layout.post_list_template1, container,
					false);
			break;
		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so the layout switch already sees the argument value.
		template = getArguments().getInt("template");

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Only the first call creates the helper; onResume builds a new one whenever the database
		// is closed.
		if (dbh == null) {
			dbh = new DbHelper(getActivity());
			db = dbh.open();
		}
		tabId = getArguments().getInt("tabId");
		tabTitle = getArguments().getString("tabTitle");
		storable = getArguments().getInt("storable");
		fromCache = getArguments().getBoolean("fromCache");
		forceOffline = getArguments().getBoolean("forceOffline");
		position = getArguments().getInt("position");
		totalItems = getArguments().getInt("totalItems");
		// Saved state takes priority over the arguments. jsonTab is never updated with later
		// pages, so a restore rebuilds only the first page and paging resumes from there.
		if (savedInstanceState != null
				&& savedInstanceState.getString("jsonTab") != null)
			try {
				jsonTab = new JSONObject(
						savedInstanceState.getString("jsonTab"));
				fromCache = true;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		else
			try {
				jsonTab = new JSONObject(getArguments().getString("jsonTab"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		if (savedInstanceState != null)
			finishedPostCat = savedInstanceState
					.getBoolean("finishedPostCat");
		loading = (ProgressBar) getView().findViewById(R.id.loading);
		switch (template) {
		case 1:
			postView = (ListView) getView().findViewById(R.id.post_list);
			break;
		case 2:
			postView = (ExpandableHeightGridView) getView().findViewById(
					R.id.post_list);
			// Must run before the adapter is built, because the adapter takes columnWidth. For
			// list templates columnWidth stays 0.
			InitilizeGridLayout();
			break;
		default:
			postView = (ListView) getView().findViewById(R.id.post_list);
			break;
		}

		postList = new JSONArray();
		try {
			// If "postList" is missing, getJSONArray throws and the scroll listener below is never
			// attached.
			postList = jsonTab.getJSONArray("postList");

			// With an empty first page the adapter stays null until a later page or offline read
			// creates and attaches it.
			if (postList.length() > 0 && adapter == null) {
				adapter = new PostListAdapter(getActivity(), columnWidth,
						template);
			}
			JSONObject postCat = new JSONObject();
			// Optional fields fall back to 0 or false through empty catches. "title" and "img" are
			// required: a missing one aborts the remaining items and the listener setup.
			for (int i = 0; i < postList.length(); i++) {
				postCat = postList.getJSONObject(i);
				long ofId = 0;
				try {
					ofId = postCat.getLong("ofId");
				} catch (Exception ex) {
				}
				int type = 0;
				try {
					type = postCat.getInt("type");
				} catch (Exception ex) {
				}
				long subtype = 0;
				try {
					subtype = postCat.getLong("subtype");
				} catch (Exception ex) {
				}
				long onId = 0;
				try {
					onId = postCat.getLong("id");
				} catch (Exception ex) {
				}
				boolean visited = false;
				try {
					// Boolean.valueOf yields true only for the text "true", ignoring case; any
					// other value or a missing key gives false.
					visited = Boolean.valueOf(postCat.getString("visited"));
				} catch (Exception ex) {
				}
				adapter.add(new PostItem(postCat.getString("title"), ofId,
						onId, postCat.getString("img"), visited, type, subtype));
				try {
					JSONObject tinyPost = new JSONObject();

					tinyPost.put("title", postCat.getString("title"));
					tinyPost.put("ofId", ofId);
					tinyPost.put("onId", onId);
					tinyPost.put("type", type);
					tinyPostList.put(tinyPost);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (postList.length() > 0)
				postView.setAdapter(adapter);
			if (adapter != null)
				adapter.notifyDataSetChanged();
			// Only scroll state changes trigger a check, not every onScroll callback.
			postView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
					OnScroll();
				}

				@Override
				public void onScroll(AbsListView arg0, int arg1, int arg2,
						int arg3) {
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		postView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				Intent intent;
				if (!loadingAnimate) {
					// Cancelling the in-flight page request and setting iCancled keeps the timeout
					// or failure dialog from appearing over the opened screen.
					if (asyncTask != null && !asyncTask.isCancelled()) {
						asyncTask.cancel(true);
						asyncTask = null;
						iCancled = true;
					}
					// Type 1 opens a category screen with the item's icon; every other type opens
					// the content screen.
					switch (adapter.getItem(position).type) {
					case 1:
						intent = new Intent(getActivity(),
								PostCategory.class);
						intent.putExtra("img",
								adapter.getItem(position).icon);
						break;
					default:
						intent = new Intent(getActivity(),
								showContent.class);
						break;
					}

					intent.putExtra("ofId",
							adapter.getItem(position).ofId);
					intent.putExtra("onId",
							adapter.getItem(position).onId);
					intent.putExtra("title",
							adapter.getItem(position).title);
					intent.putExtra("postList", tinyPostList.toString());
					intent.putExtra("position", position);
					// Custom enter and exit animations are passed only on API 16 and later, where
					// startActivity accepts an options bundle.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						Bundle bndlanimation = ActivityOptions
								.makeCustomAnimation(getActivity(),
										R.anim.animation, R.anim.animation2)
								.toBundle();
						getActivity().startActivity(intent, bndlanimation);
					} else
						getActivity().startActivity(intent);
				}
			}
		});
		// The fragment at the last pager position marks itself visible and starts loading at once.
		// It then tells the hosting activity, which must implement PagerEvent or the cast throws.
		if (totalItems == position + 1) {
			this.isVisibleToUser = true;
			OnScroll();
			PagerEvent p = (PagerEvent) getActivity();
			p.OnPagerDone(position);

		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only the visible fragment loads pages; getView is null before the view exists, so the
		// check waits until onActivityCreated.
		this.isVisibleToUser = isVisibleToUser;
		if (isVisibleToUser && getView() != null) {
			OnScroll();
		}
	}

	protected void OnScroll() {
		if (isVisibleToUser) {
			// Posting defers the check until the view has laid out, so the visible positions are
			// current.
			postView.post(new Runnable() {
				@Override
				public void run() {
					postView.getFirstVisiblePosition();
					int lastInScreen = postView.getLastVisiblePosition();
					int totalItemCount = postView.getCount();
					// Loads when fewer than about eight items remain below the screen. With 40
					// items, a last visible position of 33 gives 41 > 40 and loads, while 32 does
					// not. An empty list reports -1 and a count of 0, so it loads too.
					if (((lastInScreen + 1 == totalItemCount) || (lastInScreen + 8 > totalItemCount))
							&& !flag_loading)
						addToListView();
				}
			});
		}
	}

	private void addToListView() {
		// Once finishedPostCat is set, no further page is ever requested from either source.
		if (!finishedPostCat &&  getActivity() != null) {
			if (Helper.isNetworkAvailable(getActivity()) && !forceOffline) {
				startLoading();
				successRequest = false;

				// The server receives the number of items already shown and the online id of the
				// last one. The first request sends index 0 and pI 0.
				int index = 0;
				long onlineId = 0;
				if (adapter != null && adapter.getCount() > 0) {
					index = adapter.getCount();
					onlineId = adapter.getItem(index - 1).onId;
				}

				running = true;
				iCancled = false;
				asyncTask = new getMoreFromCat(getActivity()).execute(Helper
						.getValidUrl(
								getActivity(),
								"?module=morePostCat&index=" + index + "&pI="
										+ onlineId + "&tabId=" + tabId,
								true));
				// A watchdog runs on a timer thread after the configured timeout. If its task is
				// still the current one and still running, it cancels the task and shows the
				// retry dialog on the UI thread. A new Timer is created on every call.
				final AsyncTask<String, Void, String> request = asyncTask;
				Timer timer = new Timer();
				TimerTask checkTime = new TimerTask() {
					@Override
					public void run() {
						try {
							// Comparing against the captured request keeps a timer from an earlier
							// call from acting on a newer page request.
							if (!successRequest && asyncTask == request
									&& request.getStatus() != AsyncTask.Status.FINISHED) {
								if (flag_loading
										&& (asyncTask == null || (asyncTask != null && !asyncTask
												.isCancelled()))) {
									asyncTask.cancel(true);
									asyncTask = null;
								}
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {

										failedDialog();
									}
								});

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				};
				// Timer.schedule takes milliseconds, so the timeout resource is read as a
				// millisecond delay.
				timer.schedule(checkTime,
						Settings.getInt(getActivity(), R.integer.timeout));
			} else {
				if (forceOffline) {
					int index = 0;
					if (adapter != null)
						index = adapter.getCount();
					if (!db.isOpen())
						db = dbh.open();
					// LIMIT offset,count pages through the tab's posts newest first. With 80 items
					// shown, the query reads rows 80 to 119.
					Cursor c = db
							.rawQuery(
									"select tbl_posts.title,tbl_posts.type,tbl_posts.subtype,  tbl_posts.id,tbl_posts.img,tbl_posts.categoryId "
											+ ",tbl_posts.visited "
											+ " from tbl_posts join tbl_category"
											+ " on tbl_category.id=tbl_posts.categoryId and tbl_posts.categoryId= "
											+ tabId
											+ " group by tbl_posts.id order by date desc limit "
											+ index + ",40", null);
					// No rows left means the tab is exhausted, so paging stops.
					if (c.getCount() == 0) {
						c.close();
						cancelLoading();
						finishedPostCat = true;
					} else {
						if (adapter == null)
							adapter = new PostListAdapter(getActivity(),
									columnWidth, template);

						c.moveToFirst();
						do {
							boolean visited;
							if (c.getInt(c.getColumnIndex("visited")) == 1)
								visited = true;
							else
								visited = false;
							int type = c.getInt(c.getColumnIndex("type"));
							long subtype = c.getLong(c
									.getColumnIndex("subtype"));
							try {
								JSONObject tinyPost = new JSONObject();
								tinyPost.put("title", c.getString(c
										.getColumnIndex("title")));
								tinyPost.put("ofId", c.getLong(c
										.getColumnIndex("id")));
								// Offline items carry their local id as ofId and always 0 as onId.
								tinyPost.put("onId", 0);
								tinyPost.put("type", type);
								tinyPostList.put(tinyPost);

							} catch (JSONException e) {
								e.printStackTrace();
							}
							adapter.add(new PostItem(c.getString(c
									.getColumnIndex("title")), c.getLong(c
									.getColumnIndex("id")), 0,
									c.getString(c.getColumnIndex("img")),
									visited, type, subtype));
						} while (c.moveToNext());
						c.close();
						Log.d("tinyPostList",
								"tinyPostList " + tinyPostList.toString());
						// The adapter is attached only for the first page; later pages just notify
						// it.
						if (index == 0)
							postView.setAdapter(adapter);
						if (adapter != null)
							adapter.notifyDataSetChanged();
						// Checks again so that a short page that does not fill the screen pulls
						// the next one.
						OnScroll();
						cancelLoading();
					}
				} else {
					// No network and not forced offline: show the message views and keep a
					// receiver for wifi state changes. It is registered while the fragment is
					// resumed (here or in onResume), as onPause unregisters it.
					cancelLoading();
					if (mReciever != null && isResumed())
						getActivity().unregisterReceiver(mReciever);
					mReciever = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							// Any wifi state change retries the load, but only while this fragment
							// is visible.
							if (isVisibleToUser && getView() != null) {
								OnScroll();
							}
						}
					};
					if (isResumed())
						getActivity().registerReceiver(mReciever, mIntentFilter);
					getView().findViewById(R.id.messageTarget).setVisibility(
							View.VISIBLE);
					getView().findViewById(R.id.message).setVisibility(
							View.VISIBLE);
				}
			}

		}
	}

	@Override
	public void onResume() {
		// Re-registers the receiver that onPause removed, if one was created while the network was
		// down.
		if (mReciever != null && mIntentFilter != null)
			getActivity().registerReceiver(mReciever, mIntentFilter);
		if (db == null || !db.isOpen()) {
			dbh = new DbHelper(getActivity());
			db = dbh.open();
		}
		super.onResume();
	}

	@Override
	public void onPause() {

		if (mReciever != null)
			getActivity().unregisterReceiver(mReciever);
		// Closing here is why addToListView and onPostExecute reopen the database before use.
		// cancelLoading hides the spinner but leaves a running task alone.
		if (db.isOpen())
			db.close();
		cancelLoading();
		super.onPause();
	}

	public class getMoreFromCat extends AsyncTask<String, Void, String> {
		Context context;
		boolean loadingStarted = false;

		public getMoreFromCat(Context baseContext) {
			context = baseContext;
		}

		@Override
		protected void onCancelled() {
			// Only the current request clears running; a newer one keeps it.
			if (asyncTask == this)
				running = false;
		}

		@Override
		protected String doInBackground(String... urls) {
			// running is set false by the current task's onCancelled. A task that was cancelled
			// before doInBackground starts then returns null, and onPostExecute shows the retry
			// dialog.
			return running ? GET(urls[0]) : null;
		}

		public String GET(String url) {
			// Any exception leaves the result empty, which onPostExecute treats as a failed
			// request.
			String result = "";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient
						.execute(new HttpGet(url));
				InputStream inputStream = httpResponse.getEntity().getContent();
				if (inputStream != null)
					result = convertInputStreamToString(inputStream);
				else
					result = "Did not work!";
			} catch (Exception e) {
			}
			return result;
		}

		private String convertInputStreamToString(InputStream inputStream)
				throws IOException {
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream));
			String line = "";
			String result = "";
			// readLine drops line breaks, so the lines are joined with no separator; JSON parsing
			// does not depend on them.
			while ((line = bufferedReader.readLine()) != null)
				result += line;

			inputStream.close();
			return result;
		}

		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(String result) {
			if (!db.isOpen())
				db = dbh.open();
			try {

				// Null comes from a cancelled task and "" from a failed GET; both lead to the
				// retry dialog instead of parsing.
				if (result != null && !result.equals("")) {
					successRequest = true;

					JSONObject json = new JSONObject(result);
					JSONArray postCats = json.getJSONArray("postList");
					// An empty page from the server marks the end, so later scrolls request
					// nothing.
					if (postCats.length() == 0) {
						finishedPostCat = true;
						cancelLoading();
						return;
					}
					if (adapter == null) {
						adapter = new PostListAdapter(getActivity(), columnWidth,
								template);
						postView.setAdapter(adapter);
					}
					final int firstVisibleItem = postView
							.getFirstVisiblePosition();

					int lastInScreen = postView.getLastVisiblePosition();

					int totalItemCount = postView.getCount();
					JSONObject tinyPost;
					JSONObject postCat = new JSONObject();
					for (int i = 0; i < postCats.length(); i++) {
						postCat = postCats.getJSONObject(i);
						// Unlike the first page, "ofId" and "id" are required here. A missing or
						// non-numeric value throws and ends paging through the catch below.
						long ofId = postCat.getInt("ofId");
						long onId = postCat.getInt("id");
						int type = 0;
						try {
							type = postCat.getInt("type");
						} catch (Exception ex) {
						}
						int subtype = 0;
						try {
							subtype = postCat.getInt("subtype");
						} catch (Exception ex) {
						}

						try {
							tinyPost = new JSONObject();
							tinyPost.put("title", postCat.getString("title"));
							tinyPost.put("ofId", ofId);
							tinyPost.put("onId", onId);
							tinyPost.put("type", type);
							tinyPostList.put(tinyPost);

						} catch (JSONException e) {
							e.printStackTrace();
						}

						adapter.add(new PostItem(postCat.getString("title"),
								ofId, onId, postCat.getString("img"), false,
								type, subtype));
					}
					Log.d("tinyPostList",
							"tinyPostList " + tinyPostList.toString());
					// If the user was already near the end and not at the top, the list nudges two
					// positions forward to show new rows. Example: 40 items with the last visible
					// at 38 gives 2 ≤ 3.
					if (totalItemCount - lastInScreen <= 3
							&& firstVisibleItem != 0)
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								try {
									postView.smoothScrollToPositionFromTop(
											firstVisibleItem + 2, 0);
								} catch (Exception e) {
									// If smooth scrolling throws, the list jumps directly to the
									// same position.
									postView.setSelection(firstVisibleItem + 2);
								}
							}
						});
					if (adapter != null)
						adapter.notifyDataSetChanged();
					cancelLoading();
					// Checks again so pages keep chaining until the screen is filled.
					OnScroll();
				} else
					failedDialog();
			} catch (JSONException e) {
				// Malformed JSON ends paging for good; no dialog is shown.
				cancelLoading();
				finishedPostCat = true;
				e.printStackTrace();
			}
		};
	}

	private void startLoading() {
		// Hides any no-network message left from an earlier attempt before showing the spinner.
		getView().findViewById(R.id.messageTarget).setVisibility(View.GONE);
		getView().findViewById(R.id.message).setVisibility(View.INVISIBLE);
		loading.setVisibility(View.VISIBLE);
		flag_loading = true;
	}

	private void cancelLoading() {
		loading.setVisibility(View.INVISIBLE);
		flag_loading = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the original first-page JSON and the end flag are kept, matching what
		// onActivityCreated restores.
		outState.putString("jsonTab", jsonTab.toString());
		outState.putBoolean("finishedPostCat", finishedPostCat);
		super.onSaveInstanceState(outState);
	}

	protected void animategv(View myView) {
		// Spins the view one full turn in animateTime - 1 ms, which is 249 ms with the default of
		// 250.
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(myView, "rotation", 0, 360));
		set.setDuration(animateTime - 1).start();

	}

	public void failedDialog() {
		// iCancled is set when an item click cancels the request, which keeps the dialog from
		// appearing after the user has left the list. Each new page request clears it.
		if (!iCancled)
			try {
				// Builds a new dialog only when none is showing, so repeated timeouts or failures
				// show a single prompt.
				if (alertDialog == null || !alertDialog.isShowing()) {
					alertDialog = new AlertDialog.Builder(getActivity())
							.create();
					alertDialog.setTitle(R.string.problemToConnect);
					alertDialog.setCancelable(false);
					alertDialog.setMessage(getResources().getString(
							R.string.wantToTry));
					alertDialog.setIcon(R.drawable.ic_action_user);
					alertDialog.setButton(getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									stopRequest = false;
									// "Yes" retries the same page; addToListView recomputes the
									// index from the adapter, so nothing is skipped.
									addToListView();
								}
							});
					alertDialog.setButton2(getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									stopRequest = true;
								}
							});
					// Hides the spinner so the list no longer looks busy while the dialog waits
					// for an answer.
					cancelLoading();

					alertDialog.show();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
	}

	@SuppressWarnings("deprecation")
	public int getScreenWidth() {
		int screenWidth = 0;
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		Point point = new Point();
		try {
			// Display.getSize is missing on older platforms and throws NoSuchMethodError; the
			// catch then reads the deprecated width and height instead.
			display.getSize(point);
			screenWidth = point.x;
		} catch (NoSuchMethodError ignore) {
			// older platforms lack Display.getSize
			point.x = display.getWidth();
			point.y = display.getHeight();
			screenWidth = point.x;
		}

		return screenWidth;
	}

	private int columnWidth;

	private void InitilizeGridLayout() {
		Resources r = getResources();
		float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				3, r.getDisplayMetrics());

		// Divides the screen into three columns after reserving three 3dp paddings. Example: 1080
		// px at density 3 gives 9 px padding, and (1080 − 27) / 3 = 351 px.
		columnWidth = (int) ((getScreenWidth() - ((3) * padding)) / 3);
		// Applies the column width, fixed three columns, padding and spacing only when the view
		// really is the grid, so list templates keep their own layout.
		if (postView instanceof ExpandableHeightGridView) {

			((ExpandableHeightGridView) postView).setColumnWidth(columnWidth);
			((ExpandableHeightGridView) postView).setStretchMode(GridView.NO_STRETCH);
			((ExpandableHeightGridView) postView).setNumColumns(3);
			((ExpandableHeightGridView) postView).setPadding((int) padding,
					(int) padding, (int) padding, (int) padding);
			((ExpandableHeightGridView) postView)
					.setHorizontalSpacing((int) padding);
			((ExpandableHeightGridView) postView)
					.setVerticalSpacing((int) padding);
		}
		return;
	}

}
