package com.meltalix.ebook.simpichi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * Image getter for Html.fromHtml: each <img> gets an empty drawable at once, filled when its
 * source has loaded, and the TextView is then laid out again.
 */
public class URLImageParser implements Html.ImageGetter {
	TextView container;
	Context context;

	public URLImageParser(TextView container, Context context) {
		this.container = container;
		this.context = context;
	}

	@Override
	public Drawable getDrawable(String source) {
		// Html.fromHtml needs a drawable at once, so an empty placeholder is returned and filled
		// in later.
		URLDrawable urlDrawable = new URLDrawable();
		// Each <img> starts its own task, and the fetch runs off the main thread.
		new ImageGetterAsyncTask(urlDrawable).execute(source);
		return urlDrawable;
	}

	public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
		URLDrawable urlDrawable;

		public ImageGetterAsyncTask(URLDrawable d) {
			this.urlDrawable = d;
		}

		@Override
		protected Drawable doInBackground(String... params) {
			try {
				InputStream is = new URL(params[0]).openStream();
				Drawable drawable = Drawable.createFromStream(is, "src");
				is.close();
				if (drawable != null)
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				return drawable;
			} catch (Exception e) {
				// On any failure the result is null, and the placeholder stays empty.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Drawable result) {
			if (result == null)
				return;
			// The placeholder takes the image's size before the relayout; otherwise it keeps the
			// zero bounds it was created with.
			urlDrawable.setBounds(result.getBounds());
			urlDrawable.drawable = result;
			// Setting the same text again makes the TextView measure the new image size.
			container.setText(container.getText());
		}
	}

	public class URLDrawable extends BitmapDrawable {
		protected Drawable drawable;

		@Override
		public void draw(Canvas canvas) {
			// Draws nothing until the image has arrived.
			if (drawable != null)
				drawable.draw(canvas);
		}
	}
}
