/*
 * Shows one post and its attached files, and asks for an in-app purchase before showing a post
 * that has a billing entry. The post is either fetched from the server and stored in the local
 * SQLite tables or read straight from them. onCreate opens the database and calls checkOnOff.
 * checkOnOff finds the previous and next posts in the "postList" extra, loads the cached row with
 * setPost, and then goes to getOnlinePost or to showOfflinePost. The fetch task stores the post,
 * its category and its file rows, then ends in showOfflinePost. showOfflinePost either starts the
 * payment chain (showPayment, helper setup, inventory query, showPurchaseDialog) or builds the
 * menu, tabs and favourite checkbox. The post cursor, onlineId/offlineId and the database handle
 * are shared by all of these; the handle is closed in onPause and reopened on resume or on demand.
 * While a file list is shown, a two-second polling loop and the DownloadEvents callbacks rebuild
 * it.
 */
package com.meltalix.ebook.simpichi;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.astuetz.PagerSlidingTabStrip;
import com.meltalix.ebook.util.IabHelper;
import com.meltalix.ebook.util.IabResult;
import com.meltalix.ebook.util.Inventory;
import com.meltalix.ebook.util.Purchase;
import com.meltalix.ebook.view.myVideoView;

import ir.adad.Adad;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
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
 * Implements DownloadEvents so that download progress, status and removal callbacks can refresh
 * the file list of this post.
 */
public class showContent extends SherlockFragmentActivity implements
		DownloadEvents {

	/**
	 * The "SETTING" preferences; here they only hold "textZoom", which the zoom buttons write and
	 * showContentInWebView reads.
	 */
	SharedPreferences prefs;
	WebView webView;
	myVideoView mv;
	IabHelper mHelper;
	okCancelDialog dialog;
	okDialog okDialog;
	/**
	 * Opened in onCreate, closed in onPause and reopened in onResume; several methods check isOpen
	 * and reopen it because callbacks can arrive while it is closed.
	 */
	SQLiteDatabase db;
	DbHelper dbh;
	/**
	 * Server id of the post; it becomes nonzero only when checkOnOff decides the post must be
	 * fetched online, and getOnlinePost uses it in the request URL.
	 */
	long onlineId = 0;
	/**
	 * Local tbl_posts row id; setPost fills it from whichever row it finds, so it is also set when
	 * the row was looked up by online id.
	 */
	long offlineId = 0;
	/**
	 * Rows of tbl_post_file for this post, left-joined with any matching tbl_downloads row;
	 * updateCursor rebuilds it and closes the previous one.
	 */
	Cursor fileCursor;
	private ListView filesListView;
	FlieListAdapter fileListAdapter;
	/**
	 * Cursor on the single tbl_posts row being shown; setPost replaces it and closes the previous
	 * one first.
	 */
	Cursor post;
	/**
	 * downloadHandler is non-null only while the polling loop started by runCycle is active;
	 * onPause removes the callback and nulls it so onResume can start it again.
	 */
	Handler downloadHandler, fileDownloasderHandler;
	Runnable fileDownlosaderRunner;
	Runnable downloadRun;
	/**
	 * Set from the inventory query or from a finished purchase. The persisted purchase flag that
	 * isPayed reads lives in the "appBilling" preferences instead.
	 */
	boolean mIsPremium = false;
	AlertDialog alertDialog;
	private IntentFilter mIntentFilter;
	private BroadcastReceiver mReciever;
	private SharedPreferences appBillingPrefs;
	/**
	 * Request code passed to launchPurchaseFlow and matched again in onActivityResult before the
	 * purchase is reported to the server.
	 */
	static final int RC_REQUEST = 10000;
	String postTitle;

	/**
	 * Static, so it is shared by every instance of this activity. showPayment and showOfflinePost
	 * overwrite it, and it is also the preference key under which a completed purchase is stored.
	 */
	static String SKU_PREMIUM = "";
	static final String TAG = "aaaaa";

	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Both the failure path and the success path show the purchase dialog; mIsPremium is only
		// recorded here and does not by itself skip the dialog.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			if (result.isFailure()) {
				showPurchaseDialog();
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			} else {
				Log.d(TAG, "Query inventory was successful.");
			}

			// Do we have the premium upgrade?
			mIsPremium = inventory.hasPurchase(SKU_PREMIUM);
			Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
			showPurchaseDialog();
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// On failure, shows the error dialog with the result text. A payload that does not match
		// getPayLoad returns silently. A matching SKU sets mIsPremium; the purchase is persisted
		// only after the server check in onActivityResult.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				showFailure(result.toString());
				return;
			} else if (!verifyDeveloperPayload(purchase)) {
				return;
			}

			Log.d(TAG, "Purchase successful.");

			if (purchase.getSku().equals(SKU_PREMIUM)) {
				// upgrade confirmed.
				Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");

				mIsPremium = true;
			}
		}
	};
	/**
	 * Product title and description shown by showPurchaseDialog; they are filled from tbl_params
	 * in showOfflinePost or from the server's "bill" object.
	 */
	String productTitle = "";
	String productDescription = "";
	/**
	 * Set true once the server reply parses as JSON; the timeout timer in getOnlinePost reads it
	 * to decide whether to report a failure.
	 */
	boolean succsGet = false;
	/**
	 * File row counts: currentLength is the latest count and oldLength the one last acted on. The
	 * value -1 means no count has been recorded yet, and updateAdapter compares the two to notice
	 * files being added or removed.
	 */
	int currentLength = 0;
	int oldLength = -1;
	/**
	 * Volatile because the background fetch thread reads it in doInBackground while the UI thread
	 * changes it.
	 */
	private volatile boolean running = true;
	/**
	 * Time of the last file-list refresh; both the polling loop and onPublishProgress skip a
	 * refresh when less than 2000 ms have passed, and 0 means none has happened yet.
	 */
	long lastUpdateTime = 0;

	/**
	 * Recomputes the payload with the current SKU_PREMIUM and device id and compares it with the
	 * one returned by the purchase; a null payload gives false.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		String payLoad = getPayLoad();

		// The payload must match the one sent when the purchase was launched.
		return payload != null && payload.equals(payLoad);
	}

	/**
	 * Joins the package name, the device id and the SKU with "::" separators, then passes the
	 * result through Helper.xorEncrypt keyed by the package name. For package "a.b", device "d1"
	 * and SKU "s", the input is "a.b::d1::s".
	 */
	public String getPayLoad() {
		String uniqKey = "" + getApplicationContext().getPackageName();
		String deviceId = Helper.getDeviceId(this);
		String payLoad = uniqKey + "::" + deviceId + "::" + SKU_PREMIUM;
		payLoad = Helper.xorEncrypt(payLoad, uniqKey);
		return payLoad;
	}

	/**
	 * The helper gets the result first. When it handles a result with code RC_REQUEST, RESULT_OK
	 * and a signature, the purchase data and signature are posted to the server's billing module.
	 * A "status" other than "0" persists the purchase through showPurchased(true); any other reply
	 * shows the failure dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			if (data != null) {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
				if (requestCode == RC_REQUEST) {
					// Only logged; the branch below is chosen by resultCode and the presence of a
					// signature.
					int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
					Log.d(TAG, "responseCode " + responseCode);

					String purchaseData = data
							.getStringExtra("INAPP_PURCHASE_DATA");
					String dataSignature = data
							.getStringExtra("INAPP_DATA_SIGNATURE");

					if (resultCode == RESULT_OK && dataSignature != null
							&& !dataSignature.equals(null)) {
						String url = Helper
								.getValidUrl(showContent.this,
										"?module=billing", true);
						RequestQueue requestQueue = Volley
								.newRequestQueue(getBaseContext());

						Map<String, String> params = new HashMap<String, String>();
						params.put("INAPP_PURCHASE_DATA", purchaseData);
						params.put("INAPP_DATA_SIGNATURE", dataSignature);
						CustomRequest jsObjRequest = new CustomRequest(
								Request.Method.POST, url, params,
								new Response.Listener<JSONObject>() {

									@Override
									public void onResponse(JSONObject response) {
										// A reply without "status" leaves this false and shows the
										// failure dialog; "0" gives false and, for example, "1"
										// gives true.
										Boolean status = false;
										try {
											status = response.getString(
													"status").equals("0") ? false
													: true;
										} catch (JSONException e) {
											e.printStackTrace();
										}
										if (status)
											showPurchased(true);
										else {
											showFailure(getResources()
													.getString(
															R.string.s_billing_existProblem));
										}
									}
								}, new Response.ErrorListener() {

									// Network errors are ignored, so no dialog appears and the
									// purchase is not persisted on this path.
									@Override
									public void onErrorResponse(
											VolleyError error) {
									}
								});

						requestQueue.add(jsObjRequest);
					}
				}
			}
		}
	}

	/**
	 * The billing helper is disposed and nulled before the WebView is torn down.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
		destroyWebView();
	}

	@SuppressLint("NewApi")
	public void destroyWebView() {
		if (webView != null) {
			webView.removeAllViews();
			webView.loadUrl("about:blank");
			webView.freeMemory();
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * The current fetch task; the timeout timer and onCancelled compare against it by identity, so
	 * an older task cannot affect a newer one.
	 */
	AsyncTask<String, Void, String> asyncTask;

	/**
	 * Stores true under SKU_PREMIUM in the "appBilling" preferences, which isPayed reads. Without
	 * a dialog it calls checkOnOff at once. With the dialog, OK calls checkOnOff while cancelling
	 * calls showOfflinePost.
	 */
	protected void showPurchased(Boolean showDialog) {
		appBillingPrefs = getSharedPreferences("appBilling",
				android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor newtask = appBillingPrefs.edit();
		newtask.putBoolean(SKU_PREMIUM, true);
		newtask.commit();
		if (!showDialog)
			checkOnOff();
		else {
			okDialog dialog = new okDialog(showContent.this, getResources()
					.getString(R.string.s_billing_successPurchase),
					getResources().getString(R.string.s_billing_tnxForBuy),
					true, null);
			// A final copy so the anonymous listeners below can dismiss the same dialog.
			final okDialog dialog2 = dialog;
			View.OnClickListener okListener = new View.OnClickListener() {

				public void onClick(View arg0) {
					checkOnOff();
					dialog2.dismiss();
				}
			};
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					showOfflinePost();
					dialog2.dismiss();
				}
			});
			dialog.setOnOkListener(okListener);
			dialog.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Ads are disabled before super.onCreate when Helper.showAds returns false.
		if (!Helper.showAds(showContent.this)) {
			Log.d("ADAD", "adad is disabled");
			Adad.setDisabled(true);
		}
		super.onCreate(savedInstanceState);

		// The database must be open before updatePausedDownloads and before checkOnOff reads the
		// post row.
		dbh = new DbHelper(getBaseContext());
		db = dbh.open();
		DownloadTask.updatePausedDownloads(db);

		setContentView(R.layout.show_post);
		prefs = getSharedPreferences("SETTING",
				android.content.Context.MODE_PRIVATE);

		// The "title" extra is required: getExtras() is used without a null check, and this title
		// is later stored with the fetched post.
		postTitle = getIntent().getExtras().getString("title");
		TextView titleTv = (TextView) findViewById(R.id.postTitle);
		Helper.changeFont(showContent.this, titleTv, Helper.getFont(this));
		titleTv.setText(postTitle);

		// A "notId" extra cancels that notification; any exception is only logged.
		if (getIntent().hasExtra("notId")) {
			try {
				Integer notId = getIntent().getExtras().getInt("notId");
				Log.d("notId", "notId " + notId);
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
				mNotificationManager.cancel(notId);
			} catch (Exception e) {
				Log.d("getIntent().hasExtra", "Error getIntent().hasExtra");
			}
		}

		// A "dlId" extra cancels that notification only when DownloadTask reports the download as
		// successful.
		if (getIntent().hasExtra("dlId")) {
			try {
				if (DownloadTask.getDlStatus(
						Integer.valueOf(getIntent().getExtras().getInt("dlId")), db) == DownloadTask.STATUS_SUCCESSFUL) {
					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
					mNotificationManager.cancel(getIntent().getExtras().getInt(
							"dlId"));
				}
			} catch (Exception e) {
				Log.d("getIntent().hasExtra()",
						"Error getIntent().hasExtra()");
			}
		}

		// Decides between the online fetch and the cached copy and starts showing one of them.
		checkOnOff();
		Log.d("idid", "onlineId:" + onlineId);
		Log.d("idid", "offlineId:" + offlineId);

		// Matches Wi-Fi state changes; the receiver created below is registered with it in
		// onResume.
		mIntentFilter = new IntentFilter(
				WifiManager.WIFI_STATE_CHANGED_ACTION);

		// Both ids are zero when no cached row was found and no online fetch was chosen. A message
		// asks for a network, and a receiver reruns checkOnOff once Helper.isNetworkAvailable
		// returns true.
		if (onlineId == 0 && offlineId == 0) {
			this.findViewById(R.id.postTarget).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.postMessageTarget).setVisibility(
					View.VISIBLE);
			TextView messageView = (TextView) this
					.findViewById(R.id.postMessage);
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(R.string.toSeeNeedNet);
			findViewById(R.id.loading).setVisibility(View.GONE);
			mReciever = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d("onReceive2",
							"onReceive2 " + intent.getAction().toString());
					if (Helper.isNetworkAvailable(getBaseContext())) {
						Log.d("onReceive", "onReceive");
						findViewById(R.id.postTarget).setVisibility(
								View.VISIBLE);
						findViewById(R.id.postMessageTarget).setVisibility(
								View.INVISIBLE);
						findViewById(R.id.postMessage).setVisibility(
								View.INVISIBLE);
						checkOnOff();
					}
				}
			};
		}
	}

	@SuppressLint("NewApi")
	private void initMenu() {

		TextView titleTv = (TextView) findViewById(R.id.postTitle);
		ImageView menu = (ImageView) findViewById(R.id.menu);

		View.OnClickListener menuClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				LayoutInflater layoutInflater = (LayoutInflater) showContent.this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				final View menuView = layoutInflater.inflate(
						R.layout.options_menu, null);
				final PopupWindow popupWindow = new PopupWindow(menuView,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				popupWindow.setOutsideTouchable(true);
				popupWindow.setTouchable(true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());

				// Dismisses the popup when a touch lands outside the bounds of the touched view.
				// It returns false so the touch is still delivered normally.
				popupWindow.setTouchInterceptor(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int x = (int) event.getRawX();
						int y = (int) event.getRawY();
						int[] location = new int[2];
						v.getLocationOnScreen(location);
						int left = location[0], top = location[1];
						int width = v.getWidth(), hegth = v.getHeight();
						Boolean inside = (x >= left && x <= (left + width))
								&& (y >= top && y <= (top + hegth));
						if (inside == false) {
							popupWindow.dismiss();
						}
						return false;
					}
				});

				Resources resources = getResources();

				Point location = new Point();
				Rect anchorRect = new Rect();

				location.x = resources.getDisplayMetrics().widthPixels;
				location.y = resources.getDisplayMetrics().heightPixels;

				int[] anchorLocation = new int[2];
				arg0.getLocationOnScreen(anchorLocation);
				int aWidth = arg0.getWidth();
				int aHeight = arg0.getHeight();

				anchorRect.left = anchorLocation[0];
				anchorRect.right = anchorLocation[0] + aWidth;
				anchorRect.top = anchorLocation[1];
				anchorRect.bottom = anchorLocation[1] + aHeight;

				// The popup drops down from the clicked view with no horizontal shift and a
				// vertical offset of the opt_menu_margin_top dimension.
				Point menuPoint = new Point(0, resources
						.getDimensionPixelOffset(R.dimen.opt_menu_margin_top));
				popupWindow.showAsDropDown(arg0, menuPoint.x,
						menuPoint.y);

				// Shares the post content as plain text by converting its HTML with Html.fromHtml;
				// the post cursor must still be positioned on its row.
				menuView.findViewById(R.id.btnShare).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

								Intent sharingIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent
										.putExtra(
												android.content.Intent.EXTRA_TEXT,
												Html.fromHtml(post
														.getString(
																post.getColumnIndex("content"))
														.toString()));
								startActivity(Intent.createChooser(
										sharingIntent, getResources()
												.getString(R.string.s_share)));
							}
						});

				// Adds 20 to the WebView text zoom and saves it as "textZoom", for example 100
				// becomes 120. This runs only on API 14 and above.
				menuView.findViewById(R.id.btnZoomIn).setOnClickListener(
						new View.OnClickListener() {

							@SuppressLint("NewApi")
							@Override
							public void onClick(View arg0) {
								if (webView != null) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										WebSettings webViewSettings = webView
												.getSettings();
										int textZoom = webViewSettings
												.getTextZoom();
										int step = 20;
										textZoom += step;
										webViewSettings.setTextZoom(textZoom);
										prefs.edit()
												.putInt("textZoom", textZoom)
												.commit();
									}
								}
								popupWindow.dismiss();
							}
						});

				// Subtracts 20 only while the zoom is above 20, so 40 becomes 20 and 20 stays at
				// 20.
				menuView.findViewById(R.id.btnZoomOut).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								if (webView != null) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										WebSettings webViewSettings = webView
												.getSettings();

										int step = 20;
										int textZoom = webViewSettings
												.getTextZoom();
										if (textZoom > step)
											textZoom -= step;

										webViewSettings.setTextZoom(textZoom);
										prefs.edit()
												.putInt("textZoom", textZoom)
												.commit();
									}
								}
								popupWindow.dismiss();
							}
						});

				// The neighbour fields come from checkOnOff, which must run before initMenu; 0 in
				// both ids means no next post, and the button is hidden.
				if (nextOnlineId != 0 || nextOfflineId != 0) {
					menuView.findViewById(R.id.btnNext).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									popupWindow.dismiss();
									Intent intent = new Intent(showContent.this,
											showContent.class);

									// The post list and the neighbour's position are passed on so
									// that the new instance can find its own neighbours.
									if (getIntent().hasExtra("postList")) {
										intent.putExtra("postList",
												getIntent().getExtras()
														.getString("postList"));
									}
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									if (getIntent().hasExtra("position"))
										intent.putExtra(
												"position",
												nextPosition);
									// The online id is preferred over the offline one. Each branch
									// opens a new instance with the neighbour's id and title and
									// finishes this one, using a custom animation on API 16 and
									// above.
									if (nextOnlineId != 0) {
										intent.putExtra("onId", nextOnlineId);
										intent.putExtra("title", nextTitle);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											Bundle bundle = ActivityOptions
													.makeCustomAnimation(
															showContent.this,
															R.anim.animation3,
															R.anim.animation4)
													.toBundle();
											startActivity(intent, bundle);
										} else {
											startActivity(intent);
										}
										finish();
									} else if (nextOfflineId != 0) {
										intent.putExtra("ofId", nextOfflineId);
										intent.putExtra("title", nextTitle);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											Bundle bundle = ActivityOptions
													.makeCustomAnimation(
															showContent.this,
															R.anim.animation3,
															R.anim.animation4)
													.toBundle();
											startActivity(intent, bundle);
										} else {
											startActivity(intent);
										}
										finish();
									}
								}
							});
				} else {
					menuView.findViewById(R.id.btnNext).setVisibility(
							View.GONE);
				}

				// Mirrors the next button, using the previous neighbour and the other pair of
				// animations.
				if (prevOnlineId != 0 || prevOfflineId != 0) {
					menuView.findViewById(R.id.btnPrev).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									popupWindow.dismiss();
									Log.d("position", "position "
											+ getIntent().getExtras().getInt("position"));
									Intent intent = new Intent(showContent.this,
											showContent.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									if (getIntent().hasExtra("position"))
										intent.putExtra(
												"position",
												prevPosition);
									if (getIntent().hasExtra("postList")) {
										intent.putExtra("postList",
												getIntent().getExtras()
														.getString("postList"));
									}
									if (prevOnlineId != 0) {
										intent.putExtra("onId", prevOnlineId);
										intent.putExtra("title", prevTitle);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											Bundle bundle = ActivityOptions
													.makeCustomAnimation(
															showContent.this,
															R.anim.animation5,
															R.anim.animation6)
													.toBundle();
											startActivity(intent, bundle);
										} else {
											startActivity(intent);
										}
										finish();
									} else if (prevOfflineId != 0) {
										intent.putExtra("ofId", prevOfflineId);
										intent.putExtra("title", prevTitle);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											Bundle bundle = ActivityOptions
													.makeCustomAnimation(
															showContent.this,
															R.anim.animation5,
															R.anim.animation6)
													.toBundle();
											startActivity(intent, bundle);
										} else {
											startActivity(intent);
										}
										finish();
									}
								}
							});
				} else {
					menuView.findViewById(R.id.btnPrev).setVisibility(View.GONE);
				}
			}
		};
		menu.setOnClickListener(menuClickListener);
		titleTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				menu.performClick();
			}
		});
	}

	/**
	 * Reads "onId" and "ofId", which getLong returns as 0 when absent. It finds the neighbours in
	 * the "postList" JSON, loads the cached row, and sets onlineId when a fresh online copy is
	 * needed. Then it either fetches the post or shows the cached one.
	 */
	private void checkOnOff() {
		long onId = getIntent().getExtras().getLong("onId");
		long ofId = getIntent().getExtras().getLong("ofId");
		if (getIntent().hasExtra("postList")) {
			try {
				int position = getIntent().getExtras().getInt("position");
				JSONArray postList = new JSONArray(getIntent().getExtras()
						.getString("postList"));
				// Scans forward for the first entry of type 0. For example, at position 2 with
				// types [0,1,0,1,0], the next post is index 4 and the previous one is index 0.
				int i = position + 1;
				try {
					while (i < postList.length()) {
						if (postList.getJSONObject(i).getInt("type") == 0) {
							JSONObject nextPost = postList.getJSONObject(i);
							nextOfflineId = nextPost.getLong("ofId");
							nextOnlineId = nextPost.getLong("onId");
							nextTitle = nextPost.getString("title");
							nextPosition = i;
							break;
						}
						i++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Scans backward the same way; an exception here stops the search.
				i = position - 1;
				while (i >= 0) {
					try {
						if (postList.getJSONObject(i).getInt("type") == 0) {
							JSONObject prevPost = postList.getJSONObject(i);
							prevOfflineId = prevPost.getLong("ofId");
							prevOnlineId = prevPost.getLong("onId");
							prevTitle = prevPost.getString("title");
							prevPosition = i;
							break;
						}
						i--;
					} catch (Exception e) {
						break;
					}
				}
			} catch (JSONException e) {
			}
		}
		Log.d("idid", "ofid:" + ofId);
		Log.d("idid", "onid:" + onId);
		setPost(ofId, onId);
		// Goes online only when onId is nonzero and a network is available, and either no row is
		// cached, or the cached row has a nonzero onlineId, allows online surfing and is stale or
		// empty. For example, lastVisited 1000 plus cache time 500 is 1500, below a clock of 2000,
		// so the post is refetched.
		if ((onId != 0 && Helper.isNetworkAvailable(getBaseContext()))
				&& (post == null
						|| post.getCount() == 0
						|| (!post.getString(
								post.getColumnIndex("onlineId"))
								.equals("0")
								&& !post.getString(
										post.getColumnIndex("allowToSurfOnline"))
										.equals("0") && (post
								.getLong(post
										.getColumnIndex("lastVisited"))
								+ getResources().getInteger(
										R.integer.contentCacheTime) < System
								.currentTimeMillis() || post.getString(
						post.getColumnIndex("content")).equals(null)
						|| post
								.getString(post.getColumnIndex("content"))
								.equals(""))))) {
			if (post != null && post.getCount() > 0) {
				Log.d("id",
						"lastVisited "
								+ post.getLong(post
										.getColumnIndex("lastVisited")));
				Log.d("id",
						"contentCacheTime "
								+ getResources().getInteger(
										R.integer.contentCacheTime));
			}
			// Once set, onlineId keeps its value for later calls from showPurchased or the
			// receiver, so those calls also fetch online.
			onlineId = onId;
			Log.d("idid", "onlineId Set:" + onlineId);
		}
		if (onlineId != 0) {
			getOnlinePost();
		} else {
			showOfflinePost();
		}
	}

	/**
	 * Reads the flag stored by showPurchased under the current SKU_PREMIUM, so SKU_PREMIUM must be
	 * set before this is called.
	 */
	private boolean isPayed() {
		appBillingPrefs = getSharedPreferences("appBilling",
				android.content.Context.MODE_PRIVATE);
		mIsPremium = appBillingPrefs.getBoolean(SKU_PREMIUM, false);
		return mIsPremium;
	}

	/**
	 * Shows the payment error. Both OK and cancel reopen the purchase dialog, so `dialog` must
	 * already have been created by showPurchaseDialog.
	 */
	protected void showFailure(String result) {
		View.OnClickListener okListener = new View.OnClickListener() {

			public void onClick(View arg0) {
				dialog.show();
				okDialog.dismiss();
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface arg0) {
				dialog.show();
				okDialog.dismiss();
			}
		};
		okDialog = new okDialog(
				showContent.this,
				getResources().getString(R.string.s_billing_problemToPay),
				result, okListener, true, cancel);
		okDialog.show();
	}

	/**
	 * Requires the store's payment permission. With it, the SKU is stored and the billing helper
	 * is created and set up asynchronously. Setup completion queries the inventory, whether or not
	 * setup succeeded, and that query leads to showPurchaseDialog. Without the permission, a
	 * dialog whose OK and cancel both finish the activity is shown.
	 */
	public void showPayment(String rsa, String sku) {
		if (Helper.hasPermission(this,
				"com.farsitel.bazaar.permission.PAY_THROUGH_BAZAAR")) {
			String base64EncodedPublicKey = rsa;

			SKU_PREMIUM = sku;

			// Create the helper, passing it our context and the public key to
			// verify signatures with
			mHelper = new IabHelper(this, base64EncodedPublicKey);

			try {
				// start setup. This is asynchronous and the specified listener
				// will be called once setup completes.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Log.d(TAG, "Setup finished.");
						mHelperSettuped = true;

						if (!result.isSuccess()) {
							Log.d(TAG, "Problem setting up In-app Billing: "
									+ result);
						}
						// Query the owned items even if setup reported a problem
						try {
							mHelper.queryInventoryAsync(mGotInventoryListener);
						} catch (Exception e) {
						}

					}
				});
			} catch (Exception e) {
				// If starting setup throws, the inventory is queried directly.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
			Log.d(TAG, "Starting setup.");

		} else {
			okDialog dialog = new okDialog(
					showContent.this,
					getResources().getString(R.string.s_billing_existProblem),
					getResources().getString(R.string.s_billing_hasnt_premission),
					true, null);

			View.OnClickListener okListener = new View.OnClickListener() {

				public void onClick(View arg0) {
					showContent.this.finish();
				}
			};
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					showContent.this.finish();
				}
			});
			dialog.setOnOkListener(okListener);
			dialog.show();
		}
	}

	/**
	 * OK launches the purchase flow with RC_REQUEST and the computed payload. The cancel button or
	 * back dismissal finishes the activity, so the post cannot be viewed without buying it.
	 */
	public void showPurchaseDialog() {
		View.OnClickListener okListener = new View.OnClickListener() {

			public void onClick(View arg0) {
				mHelper.launchPurchaseFlow(showContent.this, SKU_PREMIUM,
						RC_REQUEST, mPurchaseFinishedListener, getPayLoad());
				dialog.dismiss();
			}
		};
		View.OnClickListener cancelListener = new View.OnClickListener() {

			public void onClick(View arg0) {
				Log.d("cancelListener", "cancelListener");
				finish();
			}
		};
		dialog = new okCancelDialog(showContent.this, productTitle,
				productDescription, okListener, cancelListener, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						finish();
					}
				});
		dialog.show();
	}

	/**
	 * Returns the first non-empty "rsa_bazaar" value from tbl_params under the "appBilling"
	 * reference, or null when there is none.
	 */
	private String getRsa() {
		Cursor rsaC = db
				.rawQuery(
						"select value from tbl_params where refrence='appBilling' and key='rsa_bazaar' and value!='' limit 1",
						null);
		String rsa = null;
		if (rsaC.getCount() > 0) {
			rsaC.moveToFirst();
			rsa = rsaC.getString(rsaC.getColumnIndex("value"));
		}
		return rsa;
	}

	/**
	 * The post cursor must already exist. If it is empty, the lookup is retried with the current
	 * ids. A billing row for this post, together with an RSA key and no stored purchase, sends the
	 * user to payment and stops here. Otherwise the full view is built.
	 */
	private void showOfflinePost() {
		if (post.getCount() == 0) {
			setPost(offlineId, onlineId);
		}
		if (post.getCount() != 0) {
			Cursor appBilling = db
					.rawQuery(
							"select key,title,value from tbl_params where refrence='appBilling' and foreignKey="
									+ offlineId + " limit 1", null);
			String rsa = getRsa();

			if (appBilling.getCount() != 0 && rsa != null) {
				appBilling.moveToFirst();
				String sku = appBilling.getString(appBilling
						.getColumnIndex("key"));
				productTitle = appBilling.getString(appBilling.getColumnIndex("title"));
				productDescription = appBilling.getString(appBilling.getColumnIndex("value"));
				SKU_PREMIUM = sku;
				// SKU_PREMIUM was set just above, which isPayed relies on for its key.
				if (!isPayed()) {
					Log.d("sku", "sku " + sku);
					showPayment(rsa, sku);
					return;
				}
			}
			// initMenu needs the neighbour fields, and updateCursor must run before initTabs,
			// which reads fileCursor.
			initMenu();
			updateCursor();
			Log.d("showOfflinePost", "showOfflinePost onlineId" + onlineId
					+ " offlineId:" + offlineId);
			initTabs();

			final CheckBox faved = (CheckBox) findViewById(R.id.faveChecked);

			if (isFaved()) {
				faved.setChecked(true);
			}
			// Writes faved as 1 or 0 with the current time into the post's row, reopening the
			// database if onPause closed it.
			faved.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean check) {
							if (!db.isOpen()) {
								db = dbh.open();
							}
							int favedValue = 0;
							if (check) {
								favedValue = 1;
							}

							ContentValues values = new ContentValues();
							values.put("faved", favedValue);
							values.put("favedTime",
									System.currentTimeMillis());
							db.update(
									"tbl_posts",
									values,
									"id=" + offlineId,
									null);
						}
					});
			findViewById(R.id.loading).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Adds a text tab when the content is non-empty. A single video file adds a video tab; any
	 * other non-empty file set adds a download tab. For example, non-empty content with 3 files
	 * gives 2 tabs and a visible strip, and a single tab hides the strip.
	 */
	public void initTabs() {

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setVisibility(View.VISIBLE);

		final ViewPager pager = (ViewPager) findViewById(R.id.pager);

		tabs.setIndicatorColor(Settings.getInt(getBaseContext(),
				R.color.showPostTabsColor));
		int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		pager.setPageMargin(pageMargin);

		ArrayList<Integer> tabIcons = new ArrayList<Integer>();

		if (!post.getString(post.getColumnIndex("content")).equals("")) {
			tabIcons.add(R.drawable.tab_home);
		}
		if (fileCursor.getCount() == 1 && isVideoFile(fileCursor)) {
			tabIcons.add(R.drawable.ic_about_1);
		} else if (fileCursor.getCount() > 0) {
			tabIcons.add(R.drawable.tab_download);
		}

		int[] ICONS = new int[tabIcons.size()];
		for (int i = 0; i < tabIcons.size(); i++) {
			ICONS[i] = tabIcons.get(i);
		}
		// The adapter receives the chosen icons and the contentTabOrder resource array.
		int[] SORT = getResources().getIntArray(R.array.contentTabOrder);
		PostPagerAdapter adapter = new PostPagerAdapter(
				getSupportFragmentManager(), ICONS, SORT, this);

		pager.setAdapter(adapter);
		// Keeps every page in memory instead of only the neighbours of the current one.
		pager.setOffscreenPageLimit(tabIcons.size());

		tabs.setViewPager(pager);
		if (tabIcons.size() < 2) {
			tabs.setVisibility(View.GONE);
		}

		// Starts on the first tab, then for each later index a separate Timer selects that tab
		// after 1000 ms through the UI thread. All the timers have the same delay.
		pager.setCurrentItem(0);
		for (int i = 1; i <= tabIcons.size() - 1; ++i) {
			final int tabIndex = i;
			new Timer().schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								new Handler().post(new Runnable() {

									@Override
									public void run() {
										pager.setCurrentItem(tabIndex);
									}
								});
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000);
		}
	}

	/**
	 * Moves the cursor to its first row and maps the file extension of its fileUrl to a MIME type.
	 * For example, "clip.mp4" gives "video/mp4", so the result is true. An unknown extension, or
	 * any exception, gives false.
	 */
	private boolean isVideoFile(Cursor fileCursor) {
		boolean isVideo = false;
		fileCursor.moveToFirst();
		String url = fileCursor.getString(fileCursor.getColumnIndex("fileUrl"));
		Log.d("url", "url " + url);
		try {
			File file = new File(url);
			MimeTypeMap myMime = MimeTypeMap.getSingleton();
			String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());

			String fileType = myMime.getMimeTypeFromExtension(ext);
			if (fileType != null) {
				if (fileType.substring(0, 5).equals("video")) {
					isVideo = true;
				}
			}
		} catch (Exception e) {
		}
		return isVideo;
	}

	/**
	 * Closes the previous cursor, then looks up by local id first and by online id otherwise. When
	 * both ids are 0 it returns false without opening a new cursor. A found row sets offlineId, so
	 * a lookup by online id also fills the local id.
	 */
	private Boolean setPost(long ofId, long onId) {
		Log.d("setPost", "setPost First");
		if (!db.isOpen())
			db = dbh.open();
		if (post != null)
			post.close();
		if (ofId != 0)
		{
			Log.d("setPost", "setPost !ofId");
			post = db.rawQuery("select * from tbl_posts where id="
					+ ofId + " limit 1", null);
		} else if (onId != 0) {
			Log.d("setPost", "setPost !onId");
			post = db.rawQuery("select * from tbl_posts"
					+ " where onlineId=" + onId + " limit 1", null);
		} else {
			return false;
		}
		Log.d("setPost",
				"setPost post.getCount():" + post.getCount() + " ofId:" + ofId
						+ " onId:" + onId);
		post.moveToFirst();
		if (post.getCount() == 0) {
			return false;
		} else {
			Log.d("setPost", "setPost " + post.getCount());
			offlineId = post.getLong(post.getColumnIndex("id"));
			return true;
		}
	}

	/**
	 * Starts the polling loop only once. Every 2000 ms it refreshes the file list if more than
	 * 2000 ms have passed since the last refresh. The Handler is created on the calling thread.
	 */
	private void runCycle() {
		if (downloadHandler == null) {
			downloadHandler = new Handler();
			downloadRun = new Runnable() {
				public void run() {
					if (System.currentTimeMillis() - lastUpdateTime > 2 * 1000
							|| lastUpdateTime == 0) {
						updateDlPr();
						lastUpdateTime = System.currentTimeMillis();
					}
					downloadHandler.postDelayed(this, 2 * 1000);
				}
			};
			downloadHandler.postDelayed(downloadRun, 0);
		}
	}

	Boolean mHelperSettuped = false;

	/**
	 * Shows the spinner, resets the success and running flags and starts a new fetch. A Timer
	 * fires after the configured timeout and, if this same task has not finished, reports a
	 * failure and cancels the task. The failure is reported first because failedRetrieve shows
	 * nothing for a cancelled task.
	 */
	private void getOnlinePost() {
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		succsGet = false;
		running = true;
		// The local copy lets the timer tell whether a retry has replaced this task in the
		// meantime.
		final AsyncTask<String, Void, String> request = asyncTask = new getPostContent(getBaseContext());
		asyncTask.execute(Helper.getValidUrl(getBaseContext(),
				"?module=postContent&" + "postId=" + onlineId, true));
		new Timer()
				.schedule(
						new TimerTask() {

							@Override
							public void run() {
								try {
									if (!succsGet) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if (asyncTask == request && request.getStatus() != AsyncTask.Status.FINISHED) {
													failedRetrieve(showContent.this);
													asyncTask.cancel(true);
												}
											}
										});
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						},
						Settings.getInt(getBaseContext(), R.integer.timeout));
	}

	/**
	 * Hides the spinner. The retry dialog appears only while a task exists, is not cancelled and
	 * is still running, and no earlier dialog is showing. "Yes" starts a new fetch and "No"
	 * finishes the activity.
	 */
	private void failedRetrieve(Context context) {
		findViewById(R.id.loading).setVisibility(View.INVISIBLE);
		if (asyncTask != null && !asyncTask.isCancelled() && running
				&& (alertDialog == null || alertDialog.isShowing() == false)) {
			alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setCancelable(false);
			alertDialog.setTitle(R.string.problemToConnect);
			alertDialog.setMessage(getResources()
					.getString(R.string.wantToTry));
			alertDialog.setIcon(R.drawable.ic_action_user);

			alertDialog.setButton(getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getOnlinePost();
						}
					});
			alertDialog.setButton2(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			alertDialog.show();
		}
	}

	/**
	 * True when this post's row has faved=1; the query cursor is closed on both paths.
	 */
	public Boolean isFaved() {
		Cursor post = db.rawQuery("select faved from tbl_posts"
				+ " where faved=1 and id=" + offlineId, null);
		post.moveToFirst();
		if (post.getCount() == 0) {
			post.close();
			return false;
		} else {
			post.close();
			return true;
		}
	}

	/**
	 * Fetches the post JSON for one URL in the background and, on the UI thread, stores it in the
	 * local tables and shows it.
	 */
	public class getPostContent extends AsyncTask<String, Void, String> {
		Context context;

		public getPostContent(Context baseContext) {
			this.context = baseContext;
		}

		@Override
		protected void onCancelled() {
			// Only the current request clears running; a newer one keeps it.
			if (asyncTask == this)
				running = false;
		}

		/**
		 * When running is already false, the request is skipped and null is returned.
		 */
		@Override
		protected String doInBackground(String... urls) {
			String result = null;

			if (running) {
				result = GET(urls[0]);
			}

			return result;
		}

		/**
		 * Any exception is logged and gives an empty string, and a missing stream gives a fixed
		 * message. Neither parses as JSON, so onPostExecute falls back to the cached copy or the
		 * retry dialog.
		 */
		public String GET(String url) {
			InputStream inputStream = null;
			String result = "";
			try {
				// create HttpClient
				HttpClient httpclient = new DefaultHttpClient();

				// make GET request to the given URL
				HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

				// receive response as inputStream
				inputStream = httpResponse.getEntity().getContent();

				// convert inputstream to string
				if (inputStream != null)
					result = convertInputStreamToString(inputStream);
				else
					result = "Did not work!";

			} catch (Exception e) {
				Log.d("InputStream", "" + e.getLocalizedMessage());
			}
			return result;
		}

		/**
		 * Lines are joined without separators, so line breaks in the reply are dropped.
		 */
		private String convertInputStreamToString(InputStream inputStream)
				throws IOException {
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream));
			String line = "";
			String result = "";
			while ((line = bufferedReader.readLine()) != null) {
				result += line;
			}
			inputStream.close();
			return result;
		}

		// onPostExecute stores the downloaded post and shows it.
		@Override
		protected void onPostExecute(String result) {

			Log.d("onPostExecute", "onPostExecute");

			// The network receiver is no longer needed once a reply arrives; nulling it makes
			// onResume and onPause skip it.
			if (mReciever != null) {
				unregisterReceiver(mReciever);
			}
			mReciever = null;

			// Results of cancelled or superseded fetches are ignored.
			if (!isCancelled() && running) {
				if (result == null) {
					failedRetrieve(showContent.this);
					return;
				}
				try {
					JSONObject postDetail = new JSONObject(result);
					succsGet = true;
					try {
						// A "bill" object sends the user to payment and the post is not stored. A
						// missing "bill" throws inside this try and the code continues normally.
						JSONObject bill = postDetail.getJSONObject("bill");

						if (bill.equals(null) || bill.equals("")) {

						} else {
							String sku = bill.getString("sku");
							productTitle = bill.getString("title");
							productDescription = bill.getString("description");
							String market = bill.getString("type");
							showPayment(getRsa(), sku);
							return;
						}
					} catch (Exception e) {
					}
					String postContentValue = postDetail.getString("content");
					String img = postDetail.getString("img");
					String date = postDetail.getString("date");

					// Defaults to template 1 when the reply has no "catTemplate".
					int catTemplate = 1;
					try {
						catTemplate = postDetail.getInt("catTemplate");
					} catch (Exception e) {
					}

					String categoryId;
					int categoryPos = 0;
					String categoryTitle;
					// If any of the three category fields is missing, the category falls back to
					// id "0" and an empty title, which addCategory skips.
					try {
						categoryId = postDetail.getString("categoryId");
						categoryTitle = postDetail.getString("categoryTitle");
						categoryPos = postDetail.getInt("categoryPos");
					} catch (Exception e) {
						categoryId = "0";
						categoryTitle = "";
					}

					ContentValues values = new ContentValues();
					values.put("img", img);
					// The stored title comes from the intent extra, not from the reply.
					values.put("title", postTitle);
					values.put("date", date);
					values.put("content", postContentValue);
					values.put("categoryId", categoryId);
					values.put("onlineId", onlineId);
					values.put("allowToSurfOnline", postDetail.getString("ato"));
					// A "cacheContent" of "1" stamps the current time; otherwise 0 is stored,
					// which checkOnOff's staleness test treats as expired.
					if (postDetail.getString("cacheContent").equals("1"))
						values.put("lastVisited", System.currentTimeMillis());
					else
						values.put("lastVisited", 0);
					values.put("visited", "1");
					addPost(values, categoryId, categoryTitle, categoryPos,
							catTemplate);

					// Reloads the row just saved; for a new post offlineId is still 0, so the
					// lookup by online id fills offlineId before the file rows use it.
					setPost(offlineId, onlineId);

					JSONArray filesArray = postDetail.getJSONArray("files");
					Log.d("files", "files " + filesArray.length());
					// Earlier server file rows (type 1) of this post are deleted and rebuilt from
					// the reply. A file entry missing any field is skipped.
					db.execSQL("delete from tbl_post_file where type=1 and postId="
							+ offlineId);
					for (int i = 0; i < filesArray.length(); i++) {
						try {
							String fileTitleRow = filesArray.getJSONObject(i)
									.getString("title");
							String fileIdRow = filesArray.getJSONObject(i)
									.getString("id");
							int fileSizeRow = filesArray.getJSONObject(i)
									.getInt("size");
							String fileTypeRow = filesArray.getJSONObject(i)
									.getString("type");
							String fileIndexRow = filesArray.getJSONObject(i)
									.getString("fileIndex");
							String fileAddressRow = filesArray.getJSONObject(i)
									.getString("address");

							addFilePost(fileTitleRow, fileIdRow, fileSizeRow,
									fileTypeRow, fileIndexRow, fileAddressRow);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					showOfflinePost();
				} catch (JSONException e1) {
					// Fall back to the stored copy if there is one
					if (offlineId != 0) {
						showOfflinePost();
					} else {
						failedRetrieve(showContent.this);
					}
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Saves the category first, then updates the post row with this onlineId if one exists, or
	 * inserts a new one.
	 */
	public void addPost(ContentValues values, String categoryId,
			String categoryTitle, int categoryPos, int catTemplate) {
		addCategory(categoryId, categoryTitle, categoryPos, catTemplate);

		Cursor c = db
				.rawQuery("select id from tbl_posts"
						+ " where onlineId=" + onlineId, null);
		if (c.getCount() > 0) {
			db.update("tbl_posts", values,
					"onlineId=" + onlineId, null);
		} else {
			db.insert("tbl_posts", null, values);
		}
		c.close();
	}

	/**
	 * Sanitises the content with postHelper.sanString and puts extra line breaks and a rule before
	 * every image tag. The HTML is rendered into the TextView, with URLImageParser as the image
	 * getter; the parser stays null if its constructor throws.
	 */
	public void showContentInTextView(View view) {
		TextView contentTv = (TextView) view.findViewById(R.id.showContentView);
		contentTv.setText(post.getString(post.getColumnIndex("content")));

		String content = post.getString(post.getColumnIndex("content"));
		if (content == null)
			content = "";
		content = postHelper.sanString(content);
		content = content.replaceAll("<img","<br/><br/><br/><hr/><img");
		URLImageParser p = null;
		try {
			p = new URLImageParser(contentTv, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// put content in html span for parse with parser after that
		Spanned htmlSpan = Html.fromHtml(content, p, null);

		// set content
		contentTv.setText(htmlSpan);
	}

	/**
	 * Plays the URL of the first file row in the video view; onPause stops it.
	 */
	public void showVideoView(View view) {
		fileCursor.moveToFirst();
		final String url = fileCursor.getString(fileCursor
				.getColumnIndex("fileUrl"));
		mv = (myVideoView) view.findViewById(R.id.videoView);
		mv.setDataSource(url);
		mv.start();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void showContentInWebView(View view) {

		webView = (WebView) view.findViewById(R.id.showContentView);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				if (url != null
						&& (url.startsWith("http://") || url
								.startsWith("https://"))) {
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					handled = true;
				} else if (url != null && url.startsWith("tel:")) {
					String phoneNumber = url.replace("tel://", "").replace(
							"tel:", "");
					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + phoneNumber));
					startActivity(callIntent);
					handled = true;
				} else if (url != null && url.startsWith("sms:")) {
					String phoneNumber = url.replace("sms://", "").replace(
							"sms:", "");
					boolean handle = false;
					try {
						Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
						smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
						smsIntent.setType("vnd.android-dir/mms-sms");
						smsIntent.setData(Uri.parse("sms:" + phoneNumber));
						startActivity(smsIntent);
						handle = true;
					} catch (Exception e) {
						try {
							Uri sms_uri = Uri.parse("smsto:" + phoneNumber);
							Intent sms_intent = new Intent(
									Intent.ACTION_SENDTO, sms_uri);
							startActivity(sms_intent);
							handle = true;
						} catch (Exception e2) {
							handle = false;
						}
					}
					handled = handle;
				}
				return handled;
			}
		});

		WebSettings webViewSettings = webView.getSettings();
		// On API 16 and above, content access is allowed but file URLs may not read other files or
		// other origins.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webViewSettings.setAllowContentAccess(true);
			webViewSettings.setAllowUniversalAccessFromFileURLs(false);
			webViewSettings.setAllowFileAccessFromFileURLs(false);
		}
		webViewSettings.setDefaultTextEncodingName("utf-8");
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setAllowFileAccess(true);

		webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		// Restores the zoom saved by the menu buttons, or 100 percent when none is saved.
		int textZoom = prefs.getInt("textZoom", 100);
		webViewSettings.setTextZoom(textZoom);

		// activates HTML5 storage features, like LocalStorage
		webViewSettings.setDomStorageEnabled(true);

		String tpostContent = post.getString(post.getColumnIndex("content"));
		if (tpostContent == null) {
			tpostContent = "";
		}
		// Turns literal "\n" and "\r" sequences into real line breaks, strips CDATA markers and
		// replaces "&zwnj;" with a space.
		String postContent = tpostContent.replace("\\n", "\n")
				.replace("\\r", "\r").replace("<![CDATA[", "")
				.replace("]]>", "").replaceAll("\\&zwnj\\;", " ");

		// Exposes a JavaScriptInterface built with this post's local id to page scripts under the
		// name "android".
		webView.addJavascriptInterface(new JavaScriptInterface(getBaseContext(),
				offlineId), "android");

		// The asset base URL lets the relative css and js paths load from the app's assets.
		webView.loadDataWithBaseURL("file:///android_asset/",
				"<html><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><head>" +
						"\t<link href='css/docs.min.css' rel='stylesheet'>" +
						"<link href='css/bootstrap.min.css' rel='stylesheet'>" +
						"<link href='css/bootstrap-rtl.min.css' rel='stylesheet'>" +
						"<link href='css/custom.css' rel='stylesheet'>" +
						"<script src='js/jquery.min.js'></script>" +
						"<script src='js/scripts.js'></script>" +
						"<script src='js/bootstrap.min.js'></script>" +
						"</head>" +
						"<body>" +
						"<style>" +
						"body{" +
						"font-size: 100%;" +
						"margin:15px;" +
						"direction:rtl;" +
						"text-align:rtl;" +
						"}" +
						"img{" +
						"max-width:100%;" +
						"height:auto;" +
						"}" +
						"*{" +
						"line-height: 160% !important;" +
						"}" +
						"</style>" + postContent +
						"</body>" +
						"</html>",
				"text/html", "utf-8", null);
	}

	/**
	 * Refreshes the file cursor, and only when the post has files binds the list and starts the
	 * polling loop.
	 */
	public void showPostFiles(View view) {
		updateCursor();
		Log.d("showPostFiles", "showPostFiles " + fileCursor.getCount());
		if (fileCursor.getCount() != 0) {
			filesListView = (ListView) view.findViewById(R.id.post_files);
			updateAdapter();
			runCycle();
		}
	}

	public void back(View view) {
		super.onBackPressed();
	}

	/**
	 * Type 1 marks rows that came from the server, the same rows the fetch deletes before
	 * reinserting. postId is offlineId, so this must follow setPost.
	 */
	private void addFilePost(String fileTitleRow, String fileIdRow,
			int fileSizeRow, String fileTypeRow, String fileIndexRow,
			String fileAddressRow) {
		if (!db.isOpen())
			db = dbh.open();
		ContentValues values = new ContentValues();
		values.put("title", fileTitleRow);
		values.put("type", 1);
		values.put("fileIndex", fileIndexRow);
		values.put("address", fileAddressRow);
		values.put("size", fileSizeRow);
		values.put("postId", offlineId);
		values.put("onlineId", fileIdRow);
		Log.d("fileTitleRow", "fileTitleRow " + fileTitleRow);

		db.insert("tbl_post_file", null, values);
	}

	/**
	 * Registers the network receiver, if one is waiting, reopens the database closed in onPause
	 * and restarts polling.
	 */
	@Override
	public void onResume() {
		if (mReciever != null && mIntentFilter != null) {
			registerReceiver(mReciever, mIntentFilter);
		}
		if (!db.isOpen())
			db = dbh.open();
		runCycle();
		super.onResume();
	}

	/**
	 * Unregisters the receiver, closes the database and cancels the fetch, which clears running
	 * through onCancelled. It then stops polling and the video.
	 */
	@Override
	public void onPause() {
		if (mReciever != null) {
			unregisterReceiver(mReciever);
		}
		Log.d("onPause", "onPause showContent");
		if (db.isOpen())
			db.close();
		if (asyncTask != null && !asyncTask.isCancelled()) {
			asyncTask.cancel(true);
			asyncTask = null;
		}
		if (downloadHandler != null) {
			downloadHandler.removeCallbacks(downloadRun);
			downloadHandler = null;
		}
		if (mv != null) {
			mv.stop();
		}
		super.onPause();
	}

	/**
	 * Callbacks may come from other threads, so the list rebuild is posted to the UI thread.
	 */
	private void updateDlPr() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateAdapter();
			}
		});
	}

	protected void checkDb() {
		if (db == null || (db != null && !db.isOpen())) {
			db = dbh.open();
		}
	}

	/**
	 * Id "0" means no category and is skipped. Otherwise the category row is inserted or updated
	 * by id with storable set to 1.
	 */
	public void addCategory(String categoryId, String title, int sort,
			int catTemplate) {
		if (!categoryId.equals("0")) {
			Cursor c = db.rawQuery("select id from tbl_category"
					+ " where id=?", new String[] { categoryId });

			ContentValues values = new ContentValues();
			values.put("id", categoryId);
			values.put("title", title);
			values.put("sort", sort);
			values.put("storable", 1);
			values.put("template", catTemplate);
			if (c.getCount() == 0) {
				db.insert("tbl_category", null, values);
			} else {
				db.update("tbl_category", values,
						"id=?", new String[] { categoryId });
			}
			c.close();
		}
	}

	/**
	 * The left join keeps every file row of the post; download columns are null where no
	 * tbl_downloads row of this post has the same URL.
	 */
	private void updateCursor() {
		if (fileCursor != null)
			fileCursor.close();
		fileCursor = db
				.rawQuery(
						"select tbl_downloads.fileTitle as downloadTitle,tbl_downloads.id as dlId,tbl_downloads.type as downloadType,tbl_downloads.url as downloadUrl,"
								+ "tbl_downloads.totalSize as downloadSize,"
								+ "tbl_downloads.status,tbl_downloads.downloaded,tbl_downloads.fileDir,tbl_post_file.id as fileId,tbl_post_file.title as fileTitle,"
								+ "tbl_post_file.type as fileType,tbl_post_file.address as fileUrl,tbl_post_file.size as fileSize "
								+ "from tbl_post_file "
								+ "left join tbl_downloads on tbl_downloads.postId="
								+ offlineId
								+ " and " +
								"tbl_downloads.url=tbl_post_file.address "
								+ "where tbl_post_file.postId=" + offlineId,
						null);
		// oldLength takes the first count only, so the next change is noticed in updateAdapter.
		currentLength = fileCursor.getCount();
		if (oldLength == -1) {
			oldLength = currentLength;
		}
	}

	/**
	 * When the file count changed, for example from oldLength 2 to 3, oldLength becomes 3 and the
	 * whole view is rebuilt through showOfflinePost. Otherwise the list adapter is rebuilt from
	 * the cursor and the scroll position is restored.
	 */
	private void updateAdapter() {
		if (offlineId != 0) {
			checkDb();
			updateCursor();
			if (currentLength != oldLength && oldLength != -1) {
				oldLength = currentLength;
				showOfflinePost();
			} else if (filesListView != null && fileCursor.getCount() != 0) {
				fileListAdapter = new FlieListAdapter(this, db);

				fileCursor.moveToFirst();

				// The first visible row and its top offset are saved so that setSelectionFromTop
				// keeps the list where the user left it.
				int index = filesListView.getFirstVisiblePosition();
				View v = filesListView.getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();
				do {
					Integer fileId = fileCursor.getInt(fileCursor
							.getColumnIndex("fileId"));
					if (fileId == null) {
						fileId = 0;
					}
					String fileTitle = fileCursor.getString(fileCursor
							.getColumnIndex("fileTitle"));
					if (fileTitle == null || fileTitle.equals("")
							|| fileTitle.equals(null)) {
						fileTitle = fileCursor.getString(fileCursor
								.getColumnIndex("downloadTitle"));
					}
					String url = fileCursor.getString(fileCursor
							.getColumnIndex("fileUrl"));
					if (url == null || url.equals("") || url.equals(null)) {
						url = fileCursor.getString(fileCursor
								.getColumnIndex("downloadUrl"));
					}

					String fileDir = fileCursor.getString(fileCursor
							.getColumnIndex("fileDir"));
					if (fileDir == null || fileDir.equals("")
							|| fileDir.equals(null)) {
						fileDir = fileCursor.getString(fileCursor
								.getColumnIndex("downloadUrl"));
					}

					// SQLite's getInt returns 0 for a null column, so a file without a download
					// row falls back to its own size and type.
					int totalSize = fileCursor.getInt(fileCursor
							.getColumnIndex("downloadSize"));
					if (totalSize == 0) {
						totalSize = fileCursor.getInt(fileCursor
								.getColumnIndex("fileSize"));
					}

					int type = fileCursor.getInt(fileCursor
							.getColumnIndex("fileType"));
					if (type == 0) {
						type = fileCursor.getInt(fileCursor
								.getColumnIndex("downloadType"));
					}

					// downloaded, status and dlId stay 0 when no download row matched.
					int downloaded = 0;
					if (fileCursor.getInt(fileCursor.getColumnIndex("downloaded")) != 0) {
						downloaded = fileCursor.getInt(fileCursor
								.getColumnIndex("downloaded"));
					}

					int status = 0;
					if (fileCursor.getInt(fileCursor.getColumnIndex("status")) != 0) {
						status = fileCursor.getInt(fileCursor
								.getColumnIndex("status"));
					}

					int dlId = 0;
					if (fileCursor.getInt(fileCursor.getColumnIndex("dlId")) != 0) {
						dlId = fileCursor.getInt(fileCursor.getColumnIndex("dlId"));
					}
					fileListAdapter.add(new DownloadFileItem(fileTitle,
							totalSize, downloaded, fileId, status, dlId,
							offlineId, url, fileDir, type));
				} while (fileCursor.moveToNext());

				filesListView.setAdapter(fileListAdapter);
				if (index >= 0) {
					filesListView.setSelectionFromTop(index, top);
				}
				fileListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onRemoveDownloadFile(long dlId) {
		Log.d("onRemoveDownloadFile", "onRemoveDownloadFile");
		updateDlPr();
	}

	/**
	 * Shares lastUpdateTime with the polling loop, so progress refreshes are at most one per 2000
	 * ms.
	 */
	@Override
	public void onPublishProgress(long id, long dlId) {
		if (System.currentTimeMillis() - lastUpdateTime > 2000
				|| lastUpdateTime == 0) {
			updateDlPr();
			lastUpdateTime = System.currentTimeMillis();
		}

	}

	@Override
	public void onUpdateStatus(long id) {
		Log.d("onUpdateStatus", "onUpdateStatus " + id);
		// Only status changes for this post trigger a refresh.
		if (id == offlineId) {
			updateDlPr();
		}
	}

	@Override
	public void onPaused(long id) {
		updateDlPr();
	}

	@Override
	public void onPostExecute(long id) {
		updateDlPr();
	}

	@Override
	public void onStartDownload(long fileId) {
		Log.d("onStart", "onStart");
		updateDlPr();
	}

	/**
	 * Neighbour ids, titles and positions found by checkOnOff; an id of 0 means there is no post
	 * in that direction.
	 */
	private long nextOnlineId = 0, nextOfflineId = 0, prevOnlineId = 0,
			prevOfflineId = 0;
	private String nextTitle = "", prevTitle = "";
	private int nextPosition = 0, prevPosition = 0;

}
