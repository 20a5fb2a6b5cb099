/*
 * Fetches a URL with a blocking Apache HttpClient GET and returns the body as one string, so
 * callers must be off the main thread. The body is read line by line and the lines are joined with
 * their line breaks dropped; any exception is printed and gives the empty string.
 */
package com.meltalix.ebook.simpichi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Blocking GET shared by background tasks; any network or I/O failure returns an empty string.
 */
public class AsyncTaskHelper {

	public static String GET(String url) {
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
			InputStream inputStream = httpResponse.getEntity().getContent();
			// A null content stream gives the literal text "Did not work!" instead of the empty
			// string.
			if (inputStream != null)
				result = convertInputStreamToString(inputStream);
			else
				result = "Did not work!";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null)
			result += line;
		inputStream.close();
		return result;
	}
}
