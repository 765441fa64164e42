/*
 * Application subclass that publishes itself through getInstance once onCreate has run and owns
 * the single Volley RequestQueue, created on first use. Screens enqueue requests through
 * addToRequestQueue with a tag, or through addToRequestQueueNoRetry to send one without retries.
 */
package com.norlaren.attausiladmin.hlp;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley request queue of the app.
 */
public class AppController extends Application {
    private static final String TAG = AppController.class.getSimpleName();

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static AppController mInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built from the application context, so the queue is not tied to any one activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to this class's name.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * The request is sent once: a time-out is not retried.
     */
    public <T> void addToRequestQueueNoRetry(Request<T> req, String tag) {
        // Keeps Volley's default time-out but sets zero retries and a backoff multiplier of 0.
        req.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
        addToRequestQueue(req, tag);
    }
}
