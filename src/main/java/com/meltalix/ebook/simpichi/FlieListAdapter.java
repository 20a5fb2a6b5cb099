/*
 * Turns DownloadFileItem entries into list rows whose buttons depend on each item's status and
 * type, and wires those buttons to the DownloadTask static helpers. Download, resume, stop, open
 * and remove all share the SQLiteDatabase handle passed in, which checkDb reopens through DbHelper
 * whenever it is null or closed. Download and resume build and start a DownloadTask through
 * downloadFile. For a finished audio file, and only when WRITE_SETTINGS is granted, the row also
 * offers ringtone, alarm and notification targets that register the file in MediaStore and make it
 * the default sound. Static helpers format byte counts and round floats.
 */
package com.meltalix.ebook.simpichi;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;

public class FlieListAdapter extends ArrayAdapter<DownloadFileItem>{
	
	private Context context;
	/**
	 * Shared field reassigned on every getView; click listeners use the final holder of their own
	 * row instead.
	 */
	ViewHolder viewHolder=null;
	/**
	 * Checked once in the constructor. A permission granted later is not seen until a new adapter
	 * is built.
	 */
	private boolean canWriteSettings=false;
	/**
	 * dbh exists only so checkDb can reopen db after it has been closed elsewhere.
	 */
	DbHelper dbh;private SQLiteDatabase db;
	public FlieListAdapter(Context context, SQLiteDatabase db) {
		super(context, 0);
		this.context = context; 
		dbh=new DbHelper(context);
		this.db = db;
		canWriteSettings=checkWRITE_SETTINGSPermission();
	}
	

	
	/** The Constant STATUS_PENDING. */
    public static final int STATUS_PENDING = 1 << 0;

    /** The Constant STATUS_RUNNING. */
    public static final int STATUS_RUNNING = 1 << 1;

    /** The Constant STATUS_PAUSED. */
    public static final int STATUS_PAUSED = 1 << 2;

    /** The Constant STATUS_SUCCESS. */
    public static final int STATUS_SUCCESS = 1 << 3;

    /** The Constant STATUS_ERROR. */
    public static final int STATUS_ERROR = 1 << 4;

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// Rows are recycled, so every branch below sets each control's visibility again. Otherwise
		// a row would keep the buttons of the item it showed before.
		if (view == null) 
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.post_file_row_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) view.findViewById(R.id.row_title);
			viewHolder.textPb = (TextView) view.findViewById(R.id.row_size);
			viewHolder.downloadFileRow = (ImageView) view.findViewById(R.id.download);
			viewHolder.removeFileRow = (ImageView) view.findViewById(R.id.removeFile);
			viewHolder.resumeDl= (ImageView) view.findViewById(R.id.resumeDl);
			viewHolder.stopDl= (ImageView) view.findViewById(R.id.stopDl);
			viewHolder.optionItems= (RelativeLayout) view.findViewById(R.id.optionItems);
			viewHolder.showFileRow = (ImageView) view.findViewById(R.id.showFile);
			viewHolder.dlPbRow = (ProgressBar) view.findViewById(R.id.progressDownload);
			viewHolder.downloadPr = view.findViewById(R.id.downloadPr);
			viewHolder.setAsRingtone = view.findViewById(R.id.ringtoneTarget);
	  		viewHolder.setAsAlarm = view.findViewById(R.id.alarmTarget);
	  		viewHolder.setAsNotif = view.findViewById(R.id.notifTarget);
			view.setTag(viewHolder);
			
		}
		else viewHolder = (ViewHolder) view.getTag();
		// Click listeners capture this final copy. The shared viewHolder field is overwritten by
		// the next getView call before any click arrives.
		final ViewHolder holder = viewHolder;
		
		DownloadFileItem item=getItem(position);
		final int status=item.status;
		final int downloaded=item.downloaded;
		final int totalSize=item.totalSize;
		final int fileId=item.fileId;
		final long postId=item.postId;
		final int type=item.type;
		final String url=item.address;
		final String rowTitle=item.title;
		final String fileDir=item.fileDir;
		final long dlId=item.dlId;	
		
		viewHolder.title.setText(rowTitle);
		// The sound options start hidden on every row, and only the success branch for an audio
		// file shows them again. This also makes listeners left over from a recycled row
		// unreachable.
		viewHolder.optionItems.setVisibility(View.GONE);
		viewHolder.downloadPr.setVisibility(View.VISIBLE);
		// The STATUS_ values are separate bit flags, but they are compared for exact equality. Any
		// other value, including a combination of flags, falls to default and shows the download
		// button with the total size.
		switch(status)
		{
		case STATUS_PENDING:case STATUS_RUNNING:
			
			Log.d("STATUS_PENDING", "status "+status );
			viewHolder.downloadFileRow.setVisibility(View.GONE);
			viewHolder.removeFileRow.setVisibility(View.VISIBLE);
			viewHolder.showFileRow.setVisibility(View.GONE);
			viewHolder.resumeDl.setVisibility(View.GONE);
			viewHolder.dlPbRow.setVisibility(View.VISIBLE);
			viewHolder.stopDl.setVisibility(View.VISIBLE);
			viewHolder.downloadPr.setVisibility(View.VISIBLE);
			viewHolder.textPb.setText(context.getResources().getString(R.string.downloading)+" - "+convertToMegaByte(downloaded, true)+" "+context.getResources().getString(R.string.from)+" "+convertToMegaByte(totalSize, true));			
			// The percentage comes from float division. For example, 512 of 2048 bytes gives 0.25
			// × 100 = 25.
			viewHolder.dlPbRow.setProgress((int)((Float.valueOf(downloaded)/ Float.valueOf(totalSize))*100));
			
			break;
	
		case STATUS_ERROR:
			
			int progress = 0;
		    // A total size of zero or less would make the division meaningless, so the bar shows 0
		    // in that case.
		    if(totalSize <= 0)
		    {progress = 0;}
		    else
		    {progress=(int)((float)downloaded/totalSize * 100);}
			viewHolder.downloadFileRow.setVisibility(View.GONE);
			viewHolder.removeFileRow.setVisibility(View.VISIBLE);
			viewHolder.showFileRow.setVisibility(View.GONE);
			viewHolder.resumeDl.setVisibility(View.VISIBLE);
			viewHolder.dlPbRow.setVisibility(View.VISIBLE);
			viewHolder.stopDl.setVisibility(View.GONE);
			viewHolder.dlPbRow.setProgress(progress);
			viewHolder.textPb.setText(R.string.failedDl);
			viewHolder.downloadPr.setVisibility(View.VISIBLE);
			
			break;
		
		case STATUS_PAUSED:
			
			viewHolder.downloadFileRow.setVisibility(View.GONE);
			viewHolder.removeFileRow.setVisibility(View.VISIBLE);
			viewHolder.showFileRow.setVisibility(View.GONE);
			viewHolder.resumeDl.setVisibility(View.VISIBLE);
			viewHolder.stopDl.setVisibility(View.GONE);
			viewHolder.dlPbRow.setVisibility(View.VISIBLE);
			viewHolder.dlPbRow.setProgress((int)((Float.valueOf(downloaded)/ Float.valueOf(totalSize))*100));
			viewHolder.textPb.setText(context.getResources().getString(R.string.pausedDl)+" - "+convertToMegaByte(downloaded, true)+" "+context.getResources().getString(R.string.from)+" "+convertToMegaByte(totalSize, true));
			viewHolder.downloadPr.setVisibility(View.VISIBLE);
			break;	
		
		case STATUS_SUCCESS:
			
			viewHolder.stopDl.setVisibility(View.GONE);
			viewHolder.downloadFileRow.setVisibility(View.GONE);
			viewHolder.removeFileRow.setVisibility(View.VISIBLE);
			viewHolder.showFileRow.setVisibility(View.VISIBLE);
			viewHolder.downloadPr.setVisibility(View.GONE);
			viewHolder.resumeDl.setVisibility(View.GONE);
			viewHolder.textPb.setText(R.string.succDl);
			// A sound URL or local file path enables the options, with the WRITE_SETTINGS
			// permission that setting a default sound needs.
			if((isSoundFile(url) || isSoundFile(fileDir)) && canWriteSettings)
			{
				viewHolder.optionItems.setVisibility(View.VISIBLE);
				viewHolder.setAsRingtone.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View arg0) {
						setRingTone(context, rowTitle,RingtoneManager.TYPE_RINGTONE, fileDir, dlId);
						
					}
					
				});
				viewHolder.setAsAlarm.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View arg0) {
						setRingTone(context, rowTitle, RingtoneManager.TYPE_ALARM, fileDir, dlId);
					
					}
					
				});
				viewHolder.setAsNotif.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View arg0) {
						setRingTone(context, rowTitle, RingtoneManager.TYPE_NOTIFICATION, fileDir, dlId);
						
					}
					
				});

			}
			break;
		default:
			
			viewHolder.stopDl.setVisibility(View.GONE);
			viewHolder.downloadFileRow.setVisibility(View.VISIBLE);
			viewHolder.removeFileRow.setVisibility(View.GONE);
			viewHolder.showFileRow.setVisibility(View.GONE);
			viewHolder.resumeDl.setVisibility(View.GONE);
			viewHolder.dlPbRow.setVisibility(View.GONE);
			viewHolder.textPb.setText(" "+convertToMegaByte(totalSize, true));
			viewHolder.textPb.setVisibility(View.VISIBLE);
			break;
		
		}
		
		
		
		
		// Type 2 overrides whatever the status switch chose: only the open button stays visible,
		// and the progress bar and size text are hidden.
		if(type==2)
		{
			viewHolder.stopDl.setVisibility(View.GONE);
			viewHolder.downloadFileRow.setVisibility(View.GONE);
			viewHolder.removeFileRow.setVisibility(View.GONE);
			viewHolder.showFileRow.setVisibility(View.VISIBLE);
			viewHolder.resumeDl.setVisibility(View.GONE);
			viewHolder.dlPbRow.setVisibility(View.GONE);
			viewHolder.textPb.setVisibility(View.GONE);
		}
		viewHolder.showFileRow.setOnClickListener(new OnClickListener()
		{

			public void onClick(View image) {
				checkDb();
				DownloadTask.openFilebyDlId(context, db, dlId);

			}

			
		});
		

		
		
		viewHolder.downloadFileRow.setOnClickListener(new OnClickListener()
		{

			public void onClick(View image) {
				holder.stopDl.setVisibility(View.VISIBLE);
				holder.removeFileRow.setVisibility(View.VISIBLE);
				holder.downloadFileRow.setVisibility(View.GONE);
				// A dlId of -1 starts a new download. Resume below passes the item's existing dlId
				// instead.
				downloadFile(context,rowTitle, url, postId,-1,totalSize, type);
			}
			
		});
		viewHolder.resumeDl.setOnClickListener(new OnClickListener()
		{

			public void onClick(View image) {
				holder.stopDl.setVisibility(View.VISIBLE);
				holder.resumeDl.setVisibility(View.GONE);
				holder.removeFileRow.setVisibility(View.VISIBLE);
				
				downloadFile(context,rowTitle, url, postId,dlId,totalSize, type);
				
			}
			
		});
		viewHolder.stopDl.setOnClickListener(new OnClickListener()
		{

			public void onClick(View image) 
			{
				checkDb();
				// The row only switches to its paused controls when stopFileByDlId reports
				// success. Otherwise the buttons stay as they were.
				if(DownloadTask.stopFileByDlId(context, dlId, db))
				{
					holder.stopDl.setVisibility(View.GONE);
					holder.resumeDl.setVisibility(View.VISIBLE);
					holder.removeFileRow.setVisibility(View.VISIBLE);
				}
			}
			
		});
		
	viewHolder.removeFileRow.setOnClickListener(new OnClickListener()
		{

			public void onClick(View image) 
			{
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
  				alertDialog.setTitle(rowTitle);
  				alertDialog.setMessage(context.getResources().getString(R.string.confirmDel));
  				alertDialog.setIcon(R.drawable.stop);
  		 
  				
  				alertDialog.setButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
				 {
				      public void onClick(DialogInterface dialog, int which) 
				      {
				    	  	checkDb();
				    	  	DownloadTask.removeFile(context, dlId,db);
				    	  	// For type 3, removing the download also deletes the file's row in
				    	  	// tbl_post_file by fileId. Other types keep that row.
				    	  	if(type==3)
				    	  	{
				    	  		checkDb();
				    	  		db.delete("tbl_post_file", "id="+fileId, null);
				    	  	}
				      } 
				 });
				 alertDialog.setButton2(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener()
				 {
				      public void onClick(DialogInterface dialog, int which) 
				      {
				    	  
				      }
				 });
				 alertDialog.show();
			}
			
		});
		
		return view;
	}
	
	protected void checkDb()
	{
		// Called before each database use, because the handle passed to the constructor can be
		// closed by other code while the list is still shown.
		if(db==null || !db.isOpen()){db=dbh.open();}
	}




	/**
	 * Goes through Float.toString so the decimal digits that a float prints are rounded, not its
	 * binary expansion. For example, 2.345f becomes "2.345" and rounds HALF_UP to 2.35.
	 */
	public static BigDecimal round(float d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
     
        return bd;
    }
	/**
	 * exp is the integer base-unit logarithm and picks the prefix letter. For example, 1536 with
	 * si=true gives unit 1024, exp 1 and prefix k, so the result is "kB 1.5". Anything below unit
	 * is printed as plain bytes, such as "500 B".
	 */
	public static String convertToMegaByte(long size, boolean si)
	{
		int unit = si ? 1024 : 1000 ;
		String s="";
		if (size < unit)
		{s=  size+" B";}
		else
		{
			int exp = (int) (Math.log(size) / Math.log(unit));
			String pre=(si ? "kMGTPE" : "KMGTPE").charAt(exp-1)+ (si ? "" : "i");

			s=String.format("%sB %.1f", pre, size / Math.pow(unit, exp));
			
		}
		return s;

	
	}
	/**
	 * The MIME type comes from the file name's extension. Any exception, such as a null address or
	 * a MIME type shorter than five characters, leaves the result false.
	 */
	private boolean isSoundFile(String fileAddress)
	{
		boolean res=false;
		try
		{
			File file = new File(fileAddress);
		    MimeTypeMap mime = MimeTypeMap.getSingleton();
		    String ext=MimeTypeMap.getFileExtensionFromUrl(file.getName());
		    String fileType = mime.getMimeTypeFromExtension(ext);

		    if(fileType!=null && fileType.substring(0, 5).equals("audio"))
		    {
		    	
		    	 res=true;
		    }
		}catch(Exception e){};

	    return res;
	
		
	
	}
	
	private boolean checkWRITE_SETTINGSPermission()
	{
		String permission = "android.permission.WRITE_SETTINGS";
		 int res = getContext().checkCallingOrSelfPermission(permission);
		 return (res == PackageManager.PERMISSION_GRANTED);

	}
	
	/**
	 * Files inside assets are first copied out with DownloadTask.copyToSdCard so that MediaStore
	 * gets a real path. The file is inserted into MediaStore with the flag matching type, and the
	 * returned content URI becomes the default sound for that type. Any exception ends in a
	 * failure toast.
	 */
	protected void setRingTone(Context context,String title, int type,String path, long dlId)
	{
		
		try
		{
			File file;
			if(path.contains("assets://"))
			{
				file = DownloadTask.copyToSdCard(context, path, dlId,db);
			}
			else
			{
				file = new File(path);

			}
			// A missing file, for example one deleted after downloading, only shows a toast and
			// changes no settings.
			if(!file.exists())
			{
				Toast.makeText(context, R.string.fileRemoved, Toast.LENGTH_SHORT).show();
			}
			else
			{
		        MimeTypeMap mime = MimeTypeMap.getSingleton();
		        String ext=MimeTypeMap.getFileExtensionFromUrl(file.getName());
		        String fileType = mime.getMimeTypeFromExtension(ext);


		        ContentValues values = new ContentValues();
		        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		        values.put(MediaStore.MediaColumns.TITLE, title);
		        
		        values.put(MediaStore.MediaColumns.MIME_TYPE, fileType);
		       
		        if (RingtoneManager.TYPE_RINGTONE==type)
		        {
		            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		            
		         
		        }
		        else if (RingtoneManager.TYPE_NOTIFICATION==type)
		        {
		            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		            
		                    
		        }
		        else if (RingtoneManager.TYPE_ALARM==type)
		        {
		            values.put(MediaStore.Audio.Media.IS_ALARM, true);

		        }
		        
		        
		        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

		      
		        Uri newUri = context.getContentResolver().insert(uri, values);
		        RingtoneManager.setActualDefaultRingtoneUri(context,type,newUri);
		        context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		       
		        Toast.makeText(context, R.string.settingDone, Toast.LENGTH_LONG).show();
			}
		}
        catch (Exception e) 
        {
        	e.printStackTrace();
        	Toast.makeText(context, R.string.failed, Toast.LENGTH_LONG).show();
    
        }
		
	}
	
	/**
	 * Returns false, doing nothing else, for a null url or when there is no network, in which case
	 * it shows a toast. Otherwise it starts the task and returns true. The intent carries the post
	 * id under "ofId" so the task can point back to showContent.
	 */
	protected boolean downloadFile(Context context, String fileTitle ,String url, long postId, long dlId, long fileSize,int type)  
    {
		if(url!=null && !url.equals(null))
		{
			if(!Helper.isNetworkAvailable(context))
			{
				Toast.makeText(context, R.string.toSeeNeedNet, Toast.LENGTH_LONG).show();
				return false;
			}
			else
			{
				Intent intent=new Intent(context, showContent.class);
				intent.putExtra("ofId", postId);
				checkDb();
				DownloadTask downloadTask=new DownloadTask(context, url,fileTitle,intent,postId,dlId, fileSize,type,db);
		        // From Honeycomb on, plain execute() queues tasks on one serial executor. The
		        // thread pool lets several downloads run at the same time.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        	downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		        else
		        	downloadTask.execute(url);  
		        return true;
			}
		}
		else
		{
			return false;
		}
    }
	
}
