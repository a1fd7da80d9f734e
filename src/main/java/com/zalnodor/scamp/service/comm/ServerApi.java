package com.zalnodor.scamp.service.comm;

import android.util.Log;

import com.zalnodor.scamp.ClientHttpRequest;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call framework.
 * Make calls to the server and parse response
 */
public class ServerApi {


	/**
	 * Used by both the ping and the upload; the full URL is rebuilt on each call, so
	 * `setServerUrl` takes effect on the next request.
	 */
	private static final String TRANSCRIPTION_URI 		= "SmsToAudio/reply_message";


	private String serverURL;

	public ServerApi(String sUrl) {


		serverURL = sUrl;
	}

	
	
	/**
	 * Returns the status code string for a ping, or the first result's text for an upload. It
	 * returns "204" or "" when the reply lacks the expected keys, and null when the request failed
	 * or the URL is malformed. audioFile must not be null, since equals is called on it.
	 */
	public final String transcribeText2(String audioFile, String userid, String sms_to_addr, String stats) {
		
		try {
			
			if(audioFile.equals("")) {	// do ping
				
				JSONObject jso = apiRequest(new Object[] { "user_id", userid, "stats", stats}, 			
						new URL(this.serverURL + TRANSCRIPTION_URI));
				
				if(jso != null) {
					try {
						
						// Expects {"status":{"code":...}}; a missing key or wrong type lands in
						// the catch below.
						JSONObject jso1 = jso.getJSONObject("status");
						return jso1.getString("code");
						

					} catch (JSONException e) {

						e.printStackTrace();
						return "204"; // no results
					}
				}
				
			} else {
				
		
			
				// The path itself is also sent as the "uploadedfile" field value, while the file's
				// bytes go to `ClientHttpRequest` as a stream.
				JSONObject jso = apiRawRequest(new Object[] { "user_id", userid, "sms_to_addr", sms_to_addr, "stats", stats, "uploadedfile", audioFile}, 
						audioFile, new URL(this.serverURL + TRANSCRIPTION_URI));
			
				if (jso != null) {
					// Try to parse results from JSON
					try {
						// Expects {"result":[{"text":...}]}; only element 0 is read, and an empty
						// array also throws `JSONException`, giving "".
						JSONArray jarray = jso.getJSONArray("result");
						JSONObject obj = jarray.getJSONObject(0);
		
						return obj.getString("text");
					} catch (JSONException e) {
						Log.w("SAPI", "Response error : " + jso.toString());
						return "";
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		// Reached when a helper returned null or the URL could not be built.
		return null;
	}
	
	
	
	/**
	 * Opens the file, posts, and parses the whole body as one JSON object; a missing file, I/O
	 * error, null stream or non-JSON body all leave jso null.
	 */
	protected JSONObject apiRawRequest(Object[] params, String filename, URL url) {
		// Make API request and return JSONObject with response
		FileInputStream fs;
		JSONObject jso;
		jso = null;

		try {
			
			fs = new FileInputStream(filename);
			InputStream ipt = ClientHttpRequest.post(url, params, fs);
			if (ipt != null) {
				String response = convertStreamToString(ipt);
				System.out.println("RESPONSE = " + response);
				jso = new JSONObject(response);
			}

		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();

		}

		return jso;
	}

	protected JSONObject apiRequest(Object[] params, URL url) {
		// Make API request and return JSONObject with response

		JSONObject jso;

		try {
			
			// A null stream here becomes "" in `convertStreamToString`, which fails JSON parsing,
			// so the result is still null.
			InputStream ipt = ClientHttpRequest.post(url, params);
			String response = convertStreamToString(ipt);
			System.out.println("RESPONSE = " + response);
			jso = new JSONObject(response);

			return jso;

		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();

		}

		return null;
	}

	/**
	 * Stops the transcription process
	 */
	public void abortTranscription() {

		// Delegates to the static abort of `ClientHttpRequest`, so it is not tied to this
		// instance's server URL.
		ClientHttpRequest.abort();
	}

	/**
	 * Reads UTF-8 line by line and re-adds "\n" after each line, so "a\r\nb" becomes "a\nb\n". The
	 * stream is closed even if reading fails, and a null stream gives "".
	 */
	private final String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}



	public String getServerUrl() {

		return serverURL;
	}
	
	public void setServerUrl(String nurl) {
		this.serverURL = nurl;
	}
}
