package in.zenravio.helpers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sends one JSON request to the data service. Callbacks run on the background thread.
 */
public class WebApiHelper extends AsyncTask {
    private AsyncTaskCallback callback;

    public WebApiHelper(TaskCallBack callback) { this.callback = callback; }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Arguments must be, in this order: URL string, HTTP method, JSON body.
        String apiUrl = (String)objects[0];
        String httpMethod = (String)objects[1];
        JSONObject body = (JSONObject)objects[2];

        int responseCode;
        String response = null;
        try {
            HttpURLConnection objHttpCon = (HttpURLConnection) new URL(apiUrl).openConnection();
            objHttpCon.setUseCaches(false);
            objHttpCon.setRequestMethod(httpMethod);
            objHttpCon.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            // The token header is sent only once a token has been set.
            if(ConfigHelper.myAccessToken.length() > 0) objHttpCon.setRequestProperty("access_token", ConfigHelper.myAccessToken);

            // A GET sends no body: HttpURLConnection turns a GET that writes one into a POST.
            if (!httpMethod.equals("GET")) {
                objHttpCon.setDoOutput(true);
                OutputStream request = objHttpCon.getOutputStream();
                request.write(body.toString().getBytes("UTF-8"));
                request.close();
            }

            responseCode = objHttpCon.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader objBufferReader = new BufferedReader(new InputStreamReader(objHttpCon.getInputStream(), "UTF-8"));
                StringBuilder text = new StringBuilder();
                for (String line; (line = objBufferReader.readLine()) != null; ) text.append(line);
                response = text.toString();
            }
            objHttpCon.disconnect();
        } catch (Exception e) {
            // The service could not be reached: the caller gets the exception.
            Log.e("VS", e.toString());
            callback.onError(e);
            return null;
        }

        // Any status other than 200 goes to onError, with the status code passed as an Integer.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            callback.onError(responseCode);
        } else {
            try {
                callback.onSuccess(response);
            } catch (Exception e) {
                // A reply that the caller cannot read is reported as an error.
                callback.onError(e);
            }
        }
        // Null unless a 200 reply was read.
        return response;
    }
}
