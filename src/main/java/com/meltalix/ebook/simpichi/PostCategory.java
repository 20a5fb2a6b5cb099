/*
 * Shows the posts of one category in a list, loaded either from the local SQLite table tbl_posts
 * or page by page from a server over HTTP. onCreate opens the database, fills the title and an
 * optional rounded icon, then checkOnOff resolves the local row through setPost and chooses a
 * path. The online path is used when an online id is given and the network is up; otherwise the
 * offline path runs. The online path runs a getPostCategory task watched by a timeout timer; its
 * JSON reply stores the category and its parent locally and appends each listed post to the shared
 * adapter. On both paths, scrolling near the end loads more rows, and a tap opens either this
 * screen again or the content screen.
 */
package com.meltalix.ebook.simpichi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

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

/**
 * Several fields are shared between the UI thread, the background task and timer callbacks: the
 * adapter, the flags running, succsGet, flag_loading and finishPostCategory, and the database
 * handle.
 */
public class PostCategory extends Activity {
	/**
	 * Server id of the category whose pages are requested; checkOnOff sets it only when an onId
	 * extra is nonzero and the network is available, and zero selects the offline path.
	 */
	private long onlineId;
	/**
	 * Local tbl_posts id of this category as found by setPost; the offline query and the
	 * JSON-failure fallback depend on it.
	 */
	private long offlineId;

	DbHelper dbh;
	SQLiteDatabase db;

	/**
	 * Set by each getOnlinePosts and cleared by onCancelled of the current task; doInBackground,
	 * onPostExecute and failedRetrieve stop early while it is false.
	 */
	private boolean running = true;

	Intent intent;

	/**
	 * True while a tapped row's icon spins before the next screen opens; a second tap during that
	 * time only clears it and is otherwise ignored.
	 */
	Boolean loadingAnimate = false;
	AsyncTask<String, Void, String> asyncTask;

	private Cursor post;

	/**
	 * Becomes true once a page comes back empty, after which neither scroll listener requests more
	 * rows.
	 */
	public boolean finishPostCategory = false;
	AlertDialog alertDialog;

	/**
	 * True from the start of a request until onPostExecute, so the online scroll listener does not
	 * start a second request on top of one in flight.
	 */
	private boolean flag_loading = false;

	private BroadcastReceiver mReciever;
	private IntentFilter mIntentFilter;
	ArrayAdapter<PostItem> postsAdapter;
	/**
	 * Set once a reply parses as a JSON object; the timeout timer in getOnlinePosts offers a retry
	 * only while it is still false.
	 */
	public boolean succsGet;

	/**
	 * One full turn in 250 ms, the same delay the tap handlers wait before starting the next
	 * activity.
	 */
	protected void animateLv(View myView) {
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(ObjectAnimator.ofFloat(myView, "rotation", 0, 360));
		animSet.setDuration(250).start();
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.post_category);
		Helper.changeFont(PostCategory.this, findViewById(R.id.message), null);

		dbh = new DbHelper(this);
		db = dbh.open();
		postsAdapter = new PostListAdapter(this);

		// The launching intent must carry extras; the title, img, onId and ofId keys are read from
		// them.
		String catTitle = getIntent().getExtras().getString("title");
		TextView titleTv = (TextView) findViewById(R.id.categoryTitle);
		Helper.changeFont(PostCategory.this, titleTv, Helper.getFont(this));
		titleTv.setText(catTitle);

		String img = getIntent().getExtras().getString("img");
		// The image loader is configured and used only for a non-empty URL; without one the icon
		// view keeps whatever the layout gives it.
		if (img != null && !img.equals("")) {
			ImageLoader imageLoader = ImageLoader.getInstance();

			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_launcher)
					.showImageForEmptyUri(R.drawable.ic_launcher)
					.cacheInMemory(true).resetViewBeforeLoading(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.displayer(
							new RoundedBitmapDisplayer(Settings.getInt(this,
									R.integer.RoundedBitmapDisplayer)))
					.build();

			// Three loader threads working in FIFO order, a 20 MB memory cache, and a disk cache
			// of 50 MB or 100 files.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					this)
					.threadPoolSize(3)
					.threadPriority(Thread.NORM_PRIORITY - 1)
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCacheSize(20 * 1024 * 1024)
					.memoryCacheSizePercentage(50).diskCacheSize(50 * 1024 * 1024)
					.diskCacheFileCount(100)
					.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
					.writeDebugLogs().build();

			imageLoader.init(config);

			ImageView icon = (ImageView) findViewById(R.id.icon);
			imageLoader.displayImage(img, icon, options);
		}

		// Runs last because both paths it chooses use the database and the adapter created above.
		checkOnOff();

	}

	/**
	 * Looks the category up by local id first and by online id only when the local id is zero. For
	 * example, ofId 0 and onId 57 query onlineId=57; a matching row with id 12 sets offlineId to
	 * 12 and returns true. With both ids zero it returns false without querying and leaves
	 * offlineId unchanged.
	 */
	private Boolean setPost(long ofId, long onId) {
		// onPause and the offline path close the database, so it is reopened on demand here.
		if (!db.isOpen()) {
			db = dbh.open();
		}

		if (ofId != 0) {
			post = db.rawQuery("select * from tbl_posts where id=" + ofId
					+ " limit 1", null);
		} else if (onId != 0)
			post = db.rawQuery("select * from tbl_posts where onlineId=" + onId
					+ " limit 1", null);
		else {
			return false;
		}
		Log.d("setPost", "setPost ");
		// On an empty cursor moveToFirst simply fails, and the count check below handles that
		// case.
		post.moveToFirst();

		if (post.getCount() == 0) {
			post.close();
			return false;
		} else {
			offlineId = post.getLong(post.getColumnIndex("id"));
			post.close();
			Log.d("setPost", "setPost " + offlineId);
			return true;

		}
	}

	/**
	 * Bundle.getLong returns 0 for a missing key, so an absent id behaves like zero. The result of
	 * setPost is ignored; when no row is found, offlineId stays at its previous value.
	 */
	private void checkOnOff() {

		long onId = getIntent().getExtras().getLong("onId");
		long ofId = getIntent().getExtras().getLong("ofId");

		Log.d("idid", "ofid:" + ofId);
		Log.d("idid", "onid:" + onId);

		setPost(ofId, onId);

		// The online id is adopted only when a network is available; otherwise the offline list is
		// shown, and it depends on the offlineId that setPost found.
		if (onId != 0 && Helper.isNetworkAvailable(getBaseContext())) {
			onlineId = onId;
		}

		if (onlineId != 0) {
			Log.d("idid", "aaaaaaa:" + onId);
			getOnlinePosts();
		} else {
			showOfflinePosts();
		}
	}

	@SuppressLint("NewApi")
	public void back(View view) {
		super.onBackPressed();
	}

	/**
	 * The category row's subtype column, used as the categoryId that the category's posts carry;
	 * both the first offline query and the paged scroll query filter on it.
	 */
	long subtype = 0;

	/**
	 * Lists the posts whose categoryId equals the subtype of the row that setPost found, 40 rows
	 * at a time.
	 */
	private void showOfflinePosts() {
		// These ids are only logged here; the query uses offlineId from setPost.
		long onId = getIntent().getExtras().getLong("onId");
		long ofId = getIntent().getExtras().getLong("ofId");

		Log.d("idid", "ofid:" + ofId);
		Log.d("idid", "onid:" + onId);

		final ListView lv = (ListView) findViewById(R.id.listView);

		// Reads the category's own row first, because its subtype is the value its child posts
		// store in categoryId.
		Cursor post = db.rawQuery(
				"select type,subtype from tbl_posts where id=" + offlineId
						+ " limit 1", null);
		post.moveToFirst();
		if (post.getCount() == 0) {
			post.close();
			emptyList();
		} else {
			subtype = post.getLong(post.getColumnIndex("subtype"));
			post.close();
			// The first page holds at most 40 rows; later pages come from the scroll listener.
			Cursor posts = db.rawQuery(
					"select * from tbl_posts where categoryId=" + subtype
							+ " limit 40", null);
			posts.moveToFirst();

			if (posts.getCount() == 0) {
				posts.close();
				emptyList();
			} else {
				posts.moveToFirst();
				// A do-while is used because the count check above guarantees that the cursor is
				// on a row.
				do {
					Boolean visited = (posts.getInt(posts
							.getColumnIndex("visited")) != 0);

					postsAdapter.add(new PostItem(posts.getString(posts
							.getColumnIndex("title")), posts.getLong(posts
							.getColumnIndex("id")), posts.getLong(posts
							.getColumnIndex("onlineId")), posts.getString(posts
							.getColumnIndex("img")), visited, posts
							.getInt(posts.getColumnIndex("type")), posts
							.getLong(posts.getColumnIndex("subtype"))));

				} while (posts.moveToNext());
				posts.close();

				// The adapter is attached only after the first page is filled.
				lv.setAdapter(postsAdapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (loadingAnimate == true) {
							loadingAnimate = false;
							return;
						}

						// Type 1 marks an item that is itself a category, so this screen is opened
						// again for it; any other type opens showContent.
						switch (postsAdapter.getItem(position).type) {
						case 1:
							intent = new Intent(PostCategory.this,
									PostCategory.class);
							break;
						default:
							intent = new Intent(PostCategory.this,
									showContent.class);
							break;
						}

						// postId and ofId both carry the local id and onId carries the server id,
						// the extras that checkOnOff reads in the next instance.
						intent.putExtra("postId",
								postsAdapter.getItem(position).ofId);
						intent.putExtra("ofId",
								postsAdapter.getItem(position).ofId);
						intent.putExtra("onId",
								postsAdapter.getItem(position).onId);
						intent.putExtra("title",
								postsAdapter.getItem(position).title);
						// The delay is 250 ms when list icons are shown, so the spin started here
						// finishes before the next screen opens; otherwise it is 0.
						int t = 0;
						if (Settings.getInt(PostCategory.this,
								R.integer.showIconInPostList) != 0) {
							loadingAnimate = true;
							t = 250;
							animateLv(view.findViewById(R.id.row_icon));
						}

						final int time = t;

						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								startActivity(intent);
								loadingAnimate = false;
							}
						}, time);
					}
				});

				lv.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

						// Loads more rows once the last visible position is within 8 of the end.
						// For example, first 30, visible 5 and total 40 give 35+8=43>40, so a load
						// runs.
						if (((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0)
								|| ((firstVisibleItem + visibleItemCount + 8) > totalItemCount && totalItemCount != 0)) {
							if (finishPostCategory == false) {
								if (!db.isOpen()) {
									db = dbh.open();
								}
								// The offset is the number of rows already shown, so with 40 rows,
								// "limit 40,40" fetches rows 41 to 80.
								int limit_s = postsAdapter.getCount();
								Cursor posts2;

								posts2 = db.rawQuery(
										"select * from tbl_posts where categoryId="
												+ subtype + " limit " + limit_s
												+ ",40", null);
								posts2.moveToFirst();

								if (posts2.getCount() == 0) {
									// An empty page sets the end flag, so later scrolls stop
									// querying.
									finishPostCategory = true;
								} else {
									Log.d("finishPostCategory",
											"finishPostCategory " + offlineId);
									posts2.moveToFirst();
									do {
										Boolean visited = (posts2
												.getInt(posts2
														.getColumnIndex("visited")) != 0);

										postsAdapter.add(new PostItem(posts2
												.getString(posts2
														.getColumnIndex("title")),
												posts2.getLong(posts2
														.getColumnIndex("id")),
												posts2.getLong(posts2
														.getColumnIndex("onlineId")),
												posts2.getString(posts2
														.getColumnIndex("img")),
												visited, posts2.getInt(posts2
														.getColumnIndex("type")),
												posts2.getInt(posts2
														.getColumnIndex("subtype"))));

									} while (posts2.moveToNext());
									postsAdapter.notifyDataSetChanged();
								}
								posts2.close();
							}
						}
					}
				});
				// The database is closed once the first page is listed; the scroll listener and
				// onResume reopen it when needed.
				db.close();
			}
		}
	}

	private void emptyList() {
		findViewById(R.id.message).setVisibility(View.VISIBLE);
	}

	/**
	 * The index sent is the adapter's current size, so each call asks for the page after the rows
	 * already listed: 0 at first, 20 after 20 rows.
	 */
	private void getOnlinePosts() {

		startLoading();
		succsGet = false;
		running = true;
		// The request is kept in a local variable so the timeout callback can tell whether a newer
		// request has since replaced it.
		final AsyncTask<String, Void, String> request = asyncTask = new getPostCategory(this.getBaseContext());
		int startIndex = postsAdapter.getCount();
		flag_loading = true;
		String GET_URL = Helper
				.getValidUrl(getBaseContext(),
						"?module=postCategory&postId=" + onlineId + "&index="
								+ startIndex, true);
		asyncTask.execute(GET_URL);
		// Watchdog: if no response has been parsed when the timeout setting elapses and this
		// request is still the current one and running, the retry dialog is offered and the task
		// is cancelled. The dialog and the cancel run on the UI thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (!succsGet) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (asyncTask == request && request.getStatus() != AsyncTask.Status.FINISHED) {
									failedRetrieve(PostCategory.this);
									// Cancelling comes after failedRetrieve because failedRetrieve
									// returns without a dialog once the task is cancelled.
									asyncTask.cancel(true);
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, Settings.getInt(this.getBaseContext(), R.integer.timeout));
	}

	/**
	 * Re-registers a receiver only if one is set, and reopens the database that onPause closed.
	 */
	@Override
	public void onResume() {
		if (mReciever != null && mIntentFilter != null) {
			registerReceiver(mReciever, mIntentFilter);
		}
		if (!db.isOpen()) {
			db = dbh.open();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (mReciever != null) {
			unregisterReceiver(mReciever);
		}
		Log.d("onPause", "onPause showContent");
		if (db.isOpen()) {
			db.close();
		}

		// Cancelling a running request on pause drops its result.
		if (asyncTask != null && asyncTask.isCancelled() == false) {
			asyncTask.cancel(true);
			asyncTask = null;
		}
		super.onPause();
	}

	/**
	 * Hides the spinner, then shows a retry dialog only for a current, uncancelled, running
	 * request, and never a second dialog while one is showing. Yes starts a fresh request with the
	 * same online id and index; No closes the screen.
	 */
	private void failedRetrieve(final Context context) {
		Log.d("a", "sdsds");
		findViewById(R.id.loading).setVisibility(View.INVISIBLE);
		if (asyncTask == null || asyncTask.isCancelled() == true || running != true) {
			return;
		} else if (alertDialog == null || !alertDialog.isShowing()) {
			alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setCancelable(false);
			alertDialog.setTitle(R.string.problemToConnect);
			alertDialog.setMessage(getResources()
					.getString(R.string.wantToTry));
			alertDialog.setIcon(R.drawable.ic_action_user);
			alertDialog.setButton(getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							getOnlinePosts();
						}
					});
			alertDialog.setButton2(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					});
			alertDialog.show();
		}
	}

	/**
	 * Fetches one page in the background and handles the reply on the UI thread through the
	 * activity's shared fields.
	 */
	public class getPostCategory extends AsyncTask<String, Void, String> {
		Context context;

		public getPostCategory(Context c) {
			context = c;
		}

		@Override
		protected void onCancelled() {
			// Clearing running makes doInBackground and onPostExecute return early until the next
			// request sets it again; a request that is no longer the current one leaves it alone.
			if (asyncTask == this)
				running = false;
		}

		@Override
		protected String doInBackground(String... urls) {
			if (running != true)
				return null;
			return GET(urls[0]);
		}

		/**
		 * Returns the response body as one string; on any exception it logs the error and returns
		 * the empty initial result, which then fails JSON parsing in onPostExecute.
		 */
		public String GET(String url) {
			InputStream inputStream = null;
			String result = "";
			try {

				HttpClient httpclient = new DefaultHttpClient();

				HttpResponse httpResponse = httpclient
						.execute(new HttpGet(url));

				inputStream = httpResponse.getEntity().getContent();

				if (inputStream != null)
					result = convertInputStreamToString(inputStream);
				else
					result = "Did not work!";

			} catch (Exception e) {
				Log.d("InputStream", "" + e.getLocalizedMessage());
			}

			return result;
		}

		private String convertInputStreamToString(InputStream inputStream)
				throws IOException {
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream));
			String line = "";
			String result = "";
			// Line breaks are dropped while the lines are joined.
			while ((line = bufferedReader.readLine()) != null)
				result += line;

			inputStream.close();
			return result;

		}

		/**
		 * Upserts a tbl_categories row keyed by id: it updates the row if one with this id exists,
		 * otherwise it inserts one. An id of 0 is skipped, and storable is written as 1.
		 */
		public void addCategory(long id, String title, int sort, int parent) {
			if (id != 0) {
				Cursor c = db.rawQuery(
						"select id from tbl_category where id=" + id, null);

				ContentValues catValues = new ContentValues();
				catValues.put("id", id);
				catValues.put("title", title);
				catValues.put("sort", sort);
				catValues.put("storable", 1);
				catValues.put("parent", parent);

				if (c.getCount() == 0) {
					long s = db.insert("tbl_category", null, catValues);
					Log.d("sss", "sss " + s);
				} else {
					db.update("tbl_category", catValues, "id=" + id, null);
				}
				c.close();
			}
		}

		/**
		 * Clears flag_loading and drops the receiver before the cancellation check, so a cancelled
		 * request still releases the scroll listener.
		 */
		@Override
		protected void onPostExecute(String result) {
			long categoryId;
			String categoryTitle;
			int categorySort;
			flag_loading = false;
			if (mReciever != null) {
				unregisterReceiver(mReciever);
			}
			mReciever = null;
			Log.d("onPostExecute", "onPostExecute " + result);

			if (isCancelled() == true || running != true)
				return;

			// A null reply goes straight to the retry dialog.
			if (result == null) {
				failedRetrieve(PostCategory.this);
				return;
			}
			JSONObject json;
			try {
				cancelLoading();
				json = new JSONObject(result);
				// Set as soon as the top-level object parses, before postList or any other field
				// is read.
				succsGet = true;

				JSONArray posts = json.getJSONArray("postList");

				// Failures while storing the category's metadata are only logged; the post list
				// below is still shown.
				try {
					categoryId = json.getInt("id");
					categoryTitle = json.getString("title");
					categorySort = json.getInt("sort");
					ContentValues post = new ContentValues();

					post.put("img", json.getString("img"));
					int parent = json.getInt("parentId");
					// The parent category is stored with its own parent id, so the hierarchy also
					// exists in the local database.
					if (parent != 0) {
						try {
							int parentParent = json.getInt("parentParent");
							addCategory(parent, json.getString("parentTitle"),
									json.getInt("parentSort"), parentParent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The category is stored as a tbl_posts row with type 1 and subtype set to its
					// online id, the shape that setPost and showOfflinePosts read back later; its
					// categoryId is the parent.
					post.put("title", json.getString("title"));
					post.put("date", json.getString("date"));
					post.put("content", "");
					post.put("categoryId", parent);
					post.put("onlineId", onlineId);
					post.put("type", 1);
					post.put("subtype", onlineId);
					post.put("lastVisited", System.currentTimeMillis());
					post.put("visited", "1");

					// The upsert is keyed by onlineId, so repeated visits update one row instead
					// of adding copies.
					Cursor c = db
							.rawQuery("select id from tbl_posts where onlineId="
									+ onlineId, null);

					Log.d("addPost", "addPOst values" + post.toString());
					if (c.getCount() > 0) {
						db.update("tbl_posts", post, "onlineId=" + onlineId,
								null);
					} else {
						db.insert("tbl_posts", null, post);
					}
					c.close();
					addCategory(categoryId, categoryTitle, categorySort,
							parent);
				} catch (Exception e) {
					e.printStackTrace();
				}

				final ListView lv = (ListView) findViewById(R.id.listView);

				if (posts.length() != 0) {
					for (int i = 0; i < posts.length(); i++) {
						JSONObject post = posts.getJSONObject(i);
						int type, subtype;
						try {
							// A missing type or subtype defaults to 0, which opens the item as
							// content.
							type = post.getInt("type");
						} catch (Exception e) {
							type = 0;
						}

						try {
							subtype = post.getInt("subtype");
						} catch (Exception e) {
							subtype = 0;
						}

						// Online rows have no local id; the server id is the online id.
						postsAdapter.add(new PostItem(post.getString("title"),
								0, post.getInt("id"), post
										.getString("img"), false, type, subtype));
					}

					// Later pages are added to the adapter the list already shows, which keeps
					// its scroll position.
					if (lv.getAdapter() == null)
						lv.setAdapter(postsAdapter);
					// The listener is replaced on every page; its tap handling matches the offline
					// list.
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							if (loadingAnimate == true) {
								loadingAnimate = false;
								return;
							}

							switch (postsAdapter.getItem(position).type) {
							case 1:
								intent = new Intent(PostCategory.this,
										PostCategory.class);
								break;
							default:
								intent = new Intent(PostCategory.this,
										showContent.class);
								break;
							}

							intent.putExtra("postId",
									postsAdapter.getItem(position).ofId);
							intent.putExtra("ofId",
									postsAdapter.getItem(position).ofId);
							intent.putExtra("onId",
									postsAdapter.getItem(position).onId);
							intent.putExtra("title",
									postsAdapter.getItem(position).title);

							int t = 0;

							if (Settings.getInt(PostCategory.this,
									R.integer.showIconInPostList) != 0) {
								loadingAnimate = true;
								t = 250;
								animateLv(view.findViewById(R.id.row_icon));
							}

							final int time = t;

							new Timer().schedule(new TimerTask() {
								@Override
								public void run() {
									startActivity(intent);
									loadingAnimate = false;
								}
							}, time);
						}
					});
					lv.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
						}

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {

							// Online paging needs a network and no request in flight; the
							// thresholds match the offline listener.
							if (Helper
									.isNetworkAvailable(PostCategory.this)) {
								if (((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0)
										|| ((firstVisibleItem
												+ visibleItemCount + 8) > totalItemCount && totalItemCount != 0)) {
									if (finishPostCategory == false
											&& flag_loading == false) {
										startLoading();
										Log.d("adapter", "onScroll ");
										getOnlinePosts();
									}
								}
							}
						}
					});
				} else {
					// An empty page shows the message only when no rows are listed yet, and it
					// ends paging in either case.
					if (lv.getChildCount() == 0) {
						emptyList();
					}
					finishPostCategory = true;
				}
			} catch (JSONException e) {
				// An unparsable reply falls back to the local list when the category has a local
				// row, and otherwise offers the retry dialog.
				if (offlineId != 0) {
					showOfflinePosts();
				} else {
					failedRetrieve(PostCategory.this);
				}
				e.printStackTrace();
			}
		}

		private void notEmptyList() {
			findViewById(R.id.message).setVisibility(View.GONE);
		}

	}

	public void cancelLoading() {
		findViewById(R.id.loading).setVisibility(View.INVISIBLE);
	}

	public void startLoading() {
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
	}
}
