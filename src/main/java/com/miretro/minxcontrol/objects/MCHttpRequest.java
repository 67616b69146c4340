package com.miretro.minxcontrol.objects;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts the registration form, form-encoded, to the registration address (set by MCApplication
 * from its setting) off the main thread. The listener gets the page on the main thread, or "" when
 * the post fails.
 */
public class MCHttpRequest extends AsyncTask<ArrayList<NameValuePair>, Void, String> {

    public static String registrationUrl;

    public interface GetHttpListener {
        public void onRemoteRequestComplete(String response);
    }

    private final GetHttpListener listener;

    public MCHttpRequest(GetHttpListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(ArrayList<NameValuePair>... params) {
        try {
            HttpPost post = new HttpPost(registrationUrl);
            post.setEntity(new UrlEncodedFormEntity(params[0], "UTF-8"));
            HttpResponse response = new DefaultHttpClient().execute(post);
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            Log.e("MCHttpRequest", "Registration post failed", e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        listener.onRemoteRequestComplete(response);
    }
}
