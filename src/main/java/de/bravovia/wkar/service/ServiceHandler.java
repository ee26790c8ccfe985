/*
 * Talks to the remote API using a base URL, API key and customer id read from string resources
 * once, when the single instance is created. readURLResource runs a blocking GET to the getData
 * endpoint and returns the response body as one string. sendReport posts a form-encoded report to
 * the insertReport endpoint on a background AsyncTask, naming a publication and one of its issues.
 */
package de.bravovia.wkar.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.bravovia.wkar.R;
import de.bravovia.wkar.model.Issue;
import de.bravovia.wkar.model.Publication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ServiceHandler {

	private Context context;
	private String apiurl;
	private String customerId;
	private String apikey;
	
    private static ServiceHandler instance = null;
    
    // constructor
	private ServiceHandler(Context context) {
		Log.e("NWZPlus", "ServiceHandler Contructor");
		this.context = context;
		apiurl = this.context.getString(R.string.api_url);
		apikey = this.context.getString(R.string.api_key);
		customerId = this.context.getString(R.string.customer_id);
	}
	
    /**
     * Only the first call's context is used to read the resources; later contexts are ignored.
     */
    public synchronized static ServiceHandler getInstance(Context context){
    	if(null == instance){
    		Log.v("NWZPlus", "JSONParser Singleton created");
    		instance = new ServiceHandler(context);
    	}
    	return instance;
    }
    
    /**
     * Blocks until the request ends, so it cannot run on the Android main thread, where network
     * calls throw. Lines are joined without separators, so a body of "a" and "b" on two lines
     * comes back as "ab". On a non-200 status or an exception it returns whatever was read so far,
     * possibly an empty string.
     */
    public String readURLResource() {
		Log.v("NWZPlus", "ServiceHandler readURLResource");
    	
	    StringBuilder builder = new StringBuilder();
	    HttpClient client = new DefaultHttpClient();
	    HttpGet httpGet = new HttpGet(apiurl + "/getData?customer_id="+customerId+"&apikey="+ apikey);
	    Log.e("NWZPlus", apiurl + "/getData?customer_id="+customerId);
	    try {
	      HttpResponse response = client.execute(httpGet);
	      StatusLine statusLine = response.getStatusLine();
	      int statusCode = statusLine.getStatusCode();
	      if (statusCode == HttpStatus.SC_OK) {
	        HttpEntity entity = response.getEntity();
	        InputStream content = entity.getContent();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	        String line;
	        while ((line = reader.readLine()) != null) {
	          builder.append(line);
	        }
	        reader.close();
	      } else {
	        Log.e("NWZPlus", "Failed to download file");
	      }
	    } catch (ClientProtocolException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    // Placed after the try so the connection manager is shut down on success and after a
	    // caught exception alike.
	    client.getConnectionManager().shutdown();
	    
	    return builder.toString();
	}
    
    /**
     * issueIndex is a position in pub.getIssues(), not an issue id; the request runs off the
     * calling thread and its outcome is not reported back.
     */
    public void sendReport(Publication pub, Integer issueIndex) {
		new AsyncReportTask().execute(pub, issueIndex, context, customerId);
    }
    
    private class AsyncReportTask extends AsyncTask<Object, Void , Void> {

		@Override
		protected Void doInBackground(Object... objs) {
			Publication pub = (Publication) objs[0];
			Integer issueIndex = (Integer) objs[1];
			Context context = (Context) objs[2];
			String customerId = (String) objs[3];
			Issue issue = pub.getIssues().get(issueIndex);
			postData(context, customerId, pub.getPublicationId(), issue.getIssueID());
			return null;
		}
		
		/**
		 * The URL and key are read again from the given context rather than from the outer fields.
		 * Protocol and IO exceptions are caught and dropped, so a failed report leaves no trace.
		 */
		private void postData(Context context, String customerId, Integer publicationId, Integer issueId) {
			String apiurl = context.getString(R.string.api_url);
			String apikey = context.getString(R.string.api_key);
			HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(apiurl+"/insertReport");

		    try {
		        // Capacity 5 matches the five form fields added below.
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		        nameValuePairs.add(new BasicNameValuePair("apikey", apikey));
		        nameValuePairs.add(new BasicNameValuePair("customer_id", customerId));
		        nameValuePairs.add(new BasicNameValuePair("publication_id", publicationId.toString()));
		        nameValuePairs.add(new BasicNameValuePair("issue_id", issueId.toString()));
		        nameValuePairs.add(new BasicNameValuePair("platform", "android"));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        HttpResponse response = httpclient.execute(httppost);
		        Log.v("NWZPlus", "Report send: " + response.getStatusLine() + " " + response.toString());
		    } catch (ClientProtocolException e) {
		    } catch (IOException e) {
		    }
		}
    }
    
    // constants
	public static final int GET = 1;
    public static final int POST = 2;
    static String response = null;
}
