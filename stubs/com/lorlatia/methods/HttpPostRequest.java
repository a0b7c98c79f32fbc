/*
 * Stand-in for the maker's HTTP helper library (not served by any registry): a real form POST
 * off the main thread, written from its callers in this app.
 */
package com.lorlatia.methods;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * execute(url, formBody) posts the form body and hands the reply body to the listener on the main
 * thread, or "" on any failure.
 */
public class HttpPostRequest extends AsyncTask<String, Void, String> {

    public interface TaskListener {
        void onFinished(String result);
    }

    private final TaskListener listener;

    public HttpPostRequest(Context context, TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(params[1].getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() / 100 != 2)
                return "";
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                body.write(buffer, 0, read);
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onFinished(result);
    }
}
