/*
 * Runs one menu POST as an AsyncTask. The constructor snapshots the arguments and fixes the target
 * URL from the client's portal address, so setXmlBuffer and setOnRequestListener must be called
 * before execute. doInBackground reads the client's shared session id once and writes it back only
 * to clear it. onPostExecute then turns the returned string and the out-of-memory flag into a
 * single listener call.
 */
package com.miretro.recivaconnectplus.framework;

import android.os.AsyncTask;
import android.util.Log;

import com.miretro.recivaconnectplus.interfaces.RCPRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One portal menu request: its arguments (null values left out) and the session id, posted
 * form-encoded. The listener hears on the main thread: completed with the body (after whatever the
 * xml buffer held), failed on an error status or I/O error, or out of memory. A refused session is
 * forgotten, so the next screen makes a new one.
 */
public class RCPRequest extends AsyncTask<Void, Void, String> {

    private final RecivaConnectPlus rcp;
    private final HashMap<String, String> args;
    private final HttpPost post;
    /**
     * Prefix for a successful body; empty by default, so the body is returned unchanged.
     */
    private String xmlBuffer = "";
    private RCPRequestListener listener;
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private boolean outOfMemory = false;

    RCPRequest(RecivaConnectPlus rcp, HashMap<String, String> args) {
        this.rcp = rcp;
        // Copied so later changes to the caller's map do not alter what is posted.
        this.args = new HashMap<String, String>(args);
        this.post = new HttpPost(rcp.portalUrl + "/menu");
    }

    public void setXmlBuffer(String xmlBuffer) {
        this.xmlBuffer = xmlBuffer;
    }

    public void setOnRequestListener(RCPRequestListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... nothing) {
        // Read once so the 401 check below compares against the id actually sent, even if another
        // task replaces rcp.sessionId meanwhile.
        String session = rcp.sessionId;
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> arg : args.entrySet()) {
            if (arg.getValue() != null) {
                pairs.add(new BasicNameValuePair(arg.getKey(), arg.getValue()));
            }
        }
        pairs.add(new BasicNameValuePair("session", session));
        try {
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            HttpResponse response = new DefaultHttpClient().execute(post);
            // The body is read before the status is checked, so it is consumed on every status.
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                return xmlBuffer + body;
            }
            // Example: this request sent id A while another task already stored B; the answer is
            // 401 but A differs from B, so B is kept.
            if (status == HttpStatus.SC_UNAUTHORIZED && session != null && session.equals(rcp.sessionId)) {
                rcp.sessionId = null;
            }
            Log.i("RCPRequest", "Portal answered " + status + " to " + args);
        } catch (OutOfMemoryError e) {
            outOfMemory = true;
        } catch (Exception e) {
            Log.e("RCPRequest", "Portal request failed", e);
        }
        // Null stands for both a non-200 status and an exception; onPostExecute tells a memory
        // failure apart through the flag.
        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        // With no listener the result is dropped.
        if (listener == null) {
            return;
        }
        if (outOfMemory) {
            listener.onRequestOutOfMemory();
        } else if (response != null) {
            listener.onRequestCompleted(post, response);
        } else {
            listener.onRequestFailed(post);
        }
    }
}
