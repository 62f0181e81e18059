/*
 * Turns the cart held in ConfigHelper into a server-side order while a gear image spins. With no
 * logged-in patient (ID <= 0) it sends the user to LoginActivity. Otherwise, when there are
 * prescription images, it creates a PrescriptionModel and uploads each image before calling
 * addOrder. Without images it calls addOrder right away. addOrder creates the order, adds every
 * OrderDetailModel from ConfigHelper.myOrderDetailList, sets status 0 and opens CheckoutActivity.
 * Two counters decide when every parallel request of a stage has succeeded. Any failure opens
 * ErrorActivity.
 */
package in.zenravio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import in.zenravio.R;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.models.OrderDetailModel;
import in.zenravio.models.OrderModel;
import in.zenravio.models.PrescriptionImageModel;
import in.zenravio.models.PrescriptionModel;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

/**
 * Extends plain Activity, not BaseActivity, so the progress bar helpers are not used; the spinning
 * gear shows the wait instead.
 */
public class ProcessCartActivity extends Activity {

    /**
     * Each counter rises by one on every successful callback of its stage and is compared with the
     * size of the list that stage sends. Neither is reset, so each stage is meant to run once per
     * instance.
     */
    int myPrescriptionImageCount = 0;
    int myOrderCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_cart);

        // Rotate animation start (Gear image)
        ImageView imgGear = findViewById(R.id.imgGear);
        // Pivots on the image's center (0.5 of its own width and height). It turns 0 to 360
        // degrees in 1000 ms and repeats without end.
        RotateAnimation r = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        r.setDuration(1000);
        r.setRepeatCount(RotateAnimation.INFINITE);
        imgGear.startAnimation(r);
        // Rotate animation end


        if (ConfigHelper.myPatient.ID <= 0) {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        } else {
            if (ConfigHelper.myPrescriptionImageList.size() > 0) { // First upload the image
                uploadPrescription();
            } else { // No image to upload, go ahead with order creation
                addOrder();
            }
        }
    }

    private void uploadPrescription() {

        // A new prescription is created on each run, so its server ID can be stamped on every
        // image before upload.
        ConfigHelper.myPrescription = new PrescriptionModel();
        ConfigHelper.myPrescription.PatientID = ConfigHelper.myPatient.ID;
        ConfigHelper.myPrescription.saveAsync(new TaskCallBack() {
            @Override
            public void onSuccess(Object apiResponse) throws JSONException {
                super.onSuccess(apiResponse);
                ConfigHelper.myPrescription = (PrescriptionModel) apiResponse;

                // Every upload is started inside this loop without waiting for the others, so the
                // uploads can be in flight at the same time and finish in any order.
                for (PrescriptionImageModel obj : ConfigHelper.myPrescriptionImageList) {
                    obj.PrescriptionID = ConfigHelper.myPrescription.ID;
                    obj.uploadImage(new TaskCallBack() {
                        @Override
                        public void onSuccess(Object apiResponse) throws JSONException {
                            super.onSuccess(apiResponse);

                            myPrescriptionImageCount++;

                            // With 3 images, addOrder runs after the third successful upload. A
                            // failed upload does not advance the count; it opens ErrorActivity.
                            if ( myPrescriptionImageCount == ConfigHelper.myPrescriptionImageList.size() ) {
                                addOrder();
                            }
                        }
                        @Override
                        public void onError(Object apiResponse) {
                            super.onError(apiResponse);
                            startActivity(new Intent(getApplicationContext(), ErrorActivity.class));
                        }
                    });
                }
            }
            @Override
            public void onError(Object apiResponse) {
                super.onError(apiResponse);
                Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
                startActivity(i);
            }
        });
    }

    private void addOrder() {

        ConfigHelper.myOrder = new OrderModel();
        ConfigHelper.myOrder.PatientID = ConfigHelper.myPatient.ID;
        // When no images were uploaded, this reads whatever ConfigHelper.myPrescription already
        // holds.
        ConfigHelper.myOrder.PrescriptionID = ConfigHelper.myPrescription.ID;
        // Status 0 is the id the order list labels "Draft".
        ConfigHelper.myOrder.StatusID = 0;
        ConfigHelper.myOrder.addAsync(new TaskCallBack() {
            @Override
            public void onSuccess(Object apiResponse) throws JSONException {
                super.onSuccess(apiResponse);
                // The returned order carries the server ID that each detail line needs below.
                ConfigHelper.myOrder = (OrderModel) apiResponse;

                if (ConfigHelper.myOrderDetailList.size() > 0) {
                    //Loop through myOrderDetailList, add each item to the order
                    Iterator<Map.Entry<Integer, OrderDetailModel>> it = ConfigHelper.myOrderDetailList.entrySet().iterator();
                    while (it.hasNext()) {
                        final Map.Entry<Integer, OrderDetailModel> pair = it.next();
                        OrderDetailModel obj = ConfigHelper.myOrderDetailList.get(pair.getKey());
                        // Each detail is tied to the new order before its own addAsync starts; all
                        // of them are sent without waiting on one another.
                        obj.orderID = ConfigHelper.myOrder.ID;
                        obj.addAsync(new TaskCallBack() {
                            @Override
                            public void onSuccess(Object apiResponse) throws JSONException {
                                super.onSuccess(apiResponse);
                                myOrderCount++;
                                // With 4 detail lines, the status update runs after the fourth
                                // successful add. A failed add opens ErrorActivity and never
                                // advances the count.
                                if ( myOrderCount == ConfigHelper.myOrderDetailList.size() ) {
                                    // The status is set to 0 again once every line is attached.
                                    // The order the server returns replaces ConfigHelper.myOrder
                                    // before checkout opens.
                                    ConfigHelper.myOrder.updateStatusAsync(0, new TaskCallBack() {
                                        @Override
                                        public void onSuccess(Object apiResponse) throws JSONException {
                                            super.onSuccess(apiResponse);
                                            ConfigHelper.myOrder = (OrderModel) apiResponse;
                                            startActivity(new Intent(getApplicationContext(), CheckoutActivity.class));
                                        }
                                        @Override
                                        public void onError(Object apiResponse) {
                                            super.onError(apiResponse);
                                            startActivity(new Intent(getApplicationContext(), ErrorActivity.class));
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onError(Object apiResponse) {
                                super.onError(apiResponse);
                                Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
                                startActivity(i);
                            }
                        });
                    }
                }
                else {
                    // An empty cart goes straight to checkout with just the order that was
                    // created.
                    startActivity(new Intent(getApplicationContext(), CheckoutActivity.class));
                }
            }
            @Override
            public void onError(Object apiResponse) {
                super.onError(apiResponse);
                startActivity(new Intent(getApplicationContext(), ErrorActivity.class));
            }
        });
    }

    // Animation constant
    private static final float ROTATE_FROM = 0.0f;
    private static final float ROTATE_TO = 360.0f;

    /**
     * goBack and nextStep both just finish, returning to the previous screen; neither cancels
     * requests already sent.
     */
    public void goBack(View v) {
        finish();
    }

    public void nextStep(View view) {
        finish();
    }
}
