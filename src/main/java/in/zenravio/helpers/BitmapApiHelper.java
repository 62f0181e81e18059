/*
 * Uploads one bitmap as a JPEG in a multipart/form-data request and hands the outcome to a
 * callback. execute takes the URL, the HTTP method and the bitmap, in that order. The work, and so
 * every callback, runs in doInBackground on a worker thread. A non-200 status gives onError the
 * status code, a 200 reply has its first line parsed as JSON for onSuccess, and any exception goes
 * to onError.
 */
package in.zenravio.helpers;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class BitmapApiHelper extends AsyncTask {
    private AsyncTaskCallback callback;
    private JSONObject apiResponse;

    public BitmapApiHelper(TaskCallBack callback) { this.callback = callback; }

    @Override
    protected Object doInBackground(Object[] objects) {
        String apiUrl = (String)objects[0];
        String httpMethod = (String)objects[1];
        Bitmap img = (Bitmap)objects[2];

        String attachmentName = "bitmap";
        String attachmentFileName = "bitmap.jpg";
        String crlf = "\r\n";
        String twoHyphens = "--";
        HttpURLConnection objHttpCon = null;
        try {
            String boundary = "*****";
            URL objURL = new URL(apiUrl);
            objHttpCon = (HttpURLConnection) objURL.openConnection();
            objHttpCon.setDoOutput(true);
            objHttpCon.setUseCaches(false);
            objHttpCon.setRequestMethod(httpMethod);
            objHttpCon.setRequestProperty("Connection", "Keep-Alive");
            objHttpCon.setRequestProperty("Cache-Control", "no-cache");
            objHttpCon.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // The token header is only sent once a token is stored; an empty token sends none.
            if(ConfigHelper.myAccessToken.length() > 0) objHttpCon.setRequestProperty("access_token", ConfigHelper.myAccessToken);

            DataOutputStream request = new DataOutputStream(objHttpCon.getOutputStream());

            // Body layout: boundary line, part headers, blank line, image bytes, CRLF, then the
            // closing boundary with two trailing hyphens.
            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + attachmentFileName + "\"" + crlf);
            request.writeBytes("Content-Type: image/jpeg" + crlf);
            request.writeBytes(crlf);

            //Write Image in Byte to send.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 30 of 100 trades image detail for a smaller upload.
            img.compress(Bitmap.CompressFormat.JPEG, 30, stream);
            byte[] byteArray = stream.toByteArray();
            Log.d("VS", "byte array" + byteArray);
            request.write(byteArray);
            request.writeBytes(crlf);
            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

            if (objHttpCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onError(objHttpCon.getResponseCode());
            } else {
                BufferedReader objBufferReader = new BufferedReader(new InputStreamReader(objHttpCon.getInputStream()));
                // Only the first line of the reply is read, so the JSON must arrive on one line.
                String response = objBufferReader.readLine();
                objBufferReader.close();
                apiResponse = new JSONObject(response);
                callback.onSuccess(apiResponse);
            }
        } catch (Exception e) {
            // A failed upload or an unreadable reply is reported as an error.
            Log.e("VS", e.toString());
            // This also catches a JSONException thrown by onSuccess, so the callback can then get
            // onError as well.
            callback.onError(e);
        } finally {
            if (objHttpCon != null) objHttpCon.disconnect();
        }
        // Null unless a reply was parsed.
        return apiResponse;
    }
}
