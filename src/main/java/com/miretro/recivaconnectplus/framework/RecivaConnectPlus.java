/*
 * Holds the portal base URL and the current session id shared with every RCPRequest it creates.
 * SessionManager posts to /session and, on the main thread, stores the trimmed body as the id only
 * when the status is 200 and the body is non-empty. A failed attempt leaves any earlier id in
 * place. isSessionValid checks only that an id is held, and RCPRequest may clear it after a 401.
 */
package com.miretro.recivaconnectplus.framework;

import android.os.AsyncTask;
import android.util.Log;

import com.miretro.recivaconnectplus.interfaces.RCPSessionListener;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Client of the internet-radio portal at the address it is given. A session must be made first
 * (getSessionManager().execute()); menu requests then carry its id.
 */
public class RecivaConnectPlus {

    final String portalUrl;
    /**
     * Package-private: SessionManager sets it on the main thread, and RCPRequest clears it from
     * its background thread.
     */
    String sessionId;

    public RecivaConnectPlus(String portalUrl) {
        this.portalUrl = portalUrl;
    }

    public boolean isSessionValid() {
        return sessionId != null;
    }

    public RCPRequest menuRequest(HashMap<String, String> args) {
        return new RCPRequest(this, args);
    }

    public SessionManager getSessionManager() {
        // A fresh task each call, since an AsyncTask can be executed only once.
        return new SessionManager();
    }

    /**
     * Makes a new session; the listener hears on the main thread whether it was made.
     */
    public class SessionManager extends AsyncTask<Void, Void, String> {
        private RCPSessionListener listener;

        public void setOnRequestListener(RCPSessionListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... nothing) {
            try {
                HttpResponse response = new DefaultHttpClient().execute(new HttpPost(portalUrl + "/session"));
                String body = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
                return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && body.length() > 0 ? body : null;
            } catch (Exception e) {
                Log.e("RecivaConnectPlus", "Session request failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String id) {
            if (id != null) {
                // Stored before the listener runs, so sessionCreated handlers can already send
                // requests carrying it.
                sessionId = id;
            }
            if (listener != null) {
                if (id != null) {
                    listener.sessionCreated();
                } else {
                    listener.sessionCreationFailed();
                }
            }
        }
    }
}
