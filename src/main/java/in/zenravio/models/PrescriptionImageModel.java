/*
 * Uploads one prescription image bitmap to the data service and returns the stored image's URL.
 * uploadImage posts the image field through BitmapApiHelper, with PrescriptionID in the query. It
 * wraps the reply's imageUrl in a new model for the caller.
 */
package in.zenravio.models;

import android.graphics.Bitmap;

import in.zenravio.helpers.AsyncTaskCallback;
import in.zenravio.helpers.BitmapApiHelper;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionImageModel {
    private AsyncTaskCallback callback; //async callback

    public int ID, PrescriptionID;
    public String ImageUrl;
    public Bitmap image, thumbnail;

    //Upload image to api
    public void uploadImage(final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            BitmapApiHelper helper = new BitmapApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    try {
                        // The reply is cast directly rather than reparsed from text, so the helper
                        // must hand back a JSONObject. Otherwise onError gets the exception.
                        final JSONObject apiResponse = (JSONObject) response;
                        // The returned model carries only ImageUrl; its ID, PrescriptionID and
                        // bitmaps stay unset.
                        PrescriptionImageModel obj = new PrescriptionImageModel();
                        obj.ImageUrl = apiResponse.getString("imageUrl");
                        callback.onSuccess(obj); //done
                    } catch (Exception e) {
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });

            // PrescriptionID and image must be set first; with PrescriptionID 5 the bitmap is
            // POSTed to prescriptionImages/upload?PrescriptionID=5.
            helper.execute(ConfigHelper.DataServiceUrl + "prescriptionImages/upload?PrescriptionID=" + Integer.toString(this.PrescriptionID), "POST", this.image);
        } catch (Exception e) {
            // Here, unlike the other models, a setup failure passes the exception itself to
            // onError.
            callback.onError(e);
        }
    }
}
