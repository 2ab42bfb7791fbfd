/*
 * Builds the content API endpoint URLs and configured HTTP connections, and reads response bodies
 * into strings. getContentListUrl adds the API key and language as query parameters while
 * getContentItemsUrl adds none; the create methods return connections that the caller opens,
 * writes to and reads, passing the input stream to readStream.
 */
package com.fenvono.europe.network;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ContentClient {
	
	private static final String PRODUCTION_URL = "https://api.content-service.example/api/outputapi/";
	
	private static final String PRODUCTION_API_KEY = "YOUR_API_KEY";
	
	private static final String ACCEPTANCE_URL = "https://acceptance.content-service.example/api/outputapi/";
	
	private static final String ACCEPTANCE_API_KEY = "YOUR_API_KEY";

	private String mUrl;
	
	private String mApiKey;

	/**
	 * The URL and key are chosen together so one environment's URL is never paired with the
	 * other's key. The system property "europe.content.url", when set, replaces the production URL
	 * (e.g. with a local stand-in server).
	 */
	public ContentClient() {
		boolean production = true;
		if (production) {
			this.mUrl = System.getProperty("europe.content.url", PRODUCTION_URL);
			this.mApiKey = PRODUCTION_API_KEY;
		} else {
			this.mUrl = ACCEPTANCE_URL;
			this.mApiKey = ACCEPTANCE_API_KEY;
		}
	}

	public String getApiKey() {
		return mApiKey;
	}

	public URL getContentListUrl(String language) throws MalformedURLException {
		// mUrl must end with a slash because the endpoint name is appended directly;
		// appendQueryParameter percent-encodes the key and language values.
		Uri.Builder uriBuilder = Uri.parse(mUrl + "getcontentlist").buildUpon();
		uriBuilder.appendQueryParameter("apikey", getApiKey());
		uriBuilder.appendQueryParameter("language", language);

		return new URL(uriBuilder.build().toString());
	}
	
	public URL getContentItemsUrl() throws MalformedURLException {
		Uri.Builder uriBuilder = Uri.parse(mUrl + "getcontentitems").buildUpon();

		return new URL(uriBuilder.build().toString());
	}
	
	/**
	 * No network I/O happens here; the 10 second connect and 30 second read timeouts apply once
	 * the caller connects or reads.
	 */
	public HttpURLConnection createGetRequest(URL url) throws MalformedURLException, IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setUseCaches(false);
		connection.setConnectTimeout(10 * 1000);
		connection.setReadTimeout(30 * 1000);

		return connection;
	}
	
	public HttpURLConnection createPostRequest(URL url) throws MalformedURLException, IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		// setDoOutput lets the caller write a request body through getOutputStream; unlike the GET
		// variant, no Content-Type header is set.
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(10 * 1000);
		connection.setReadTimeout(30 * 1000);
		
		return connection;
		
	}
	
	
	
	/**
	 * readLine strips line terminators and lines are joined without separators, so a multi-line
	 * body comes back as one line; decoding uses the platform default charset.
	 */
	public String readStream(InputStream stream) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		StringBuilder out = new StringBuilder();
		String line;
		while ((line = in.readLine()) != null) {
			out.append(line);
		}
		
		return out.toString();
	}
	
}
