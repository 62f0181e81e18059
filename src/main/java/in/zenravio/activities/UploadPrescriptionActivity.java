/*
 * Lets the user pick images through the system content picker, decodes each one into a full bitmap
 * and a 120 by 120 thumbnail, appends both to the shared list and redraws the thumbnail row from
 * that list. Because the list is a static field on ConfigHelper, images picked earlier reappear
 * whenever the screen is created again. Moving on is refused until the list holds at least one
 * image.
 */
package in.zenravio.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.zenravio.R;
import in.zenravio.helpers.BaseActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.models.PrescriptionImageModel;

/**
 * Collects photos of the prescription into ConfigHelper.myPrescriptionImageList, which
 * ProcessCartActivity uploads.
 */
public class UploadPrescriptionActivity extends BaseActivity {

    /**
     * Request code matched in onActivityResult, so results of any other request are ignored.
     */
    static final int PICK_IMAGE = 1;

    LinearLayout thumbnailList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_prescription);

        thumbnailList = (LinearLayout) findViewById(R.id.thumbnailList);
        // Draws whatever the shared list already holds, so images picked on an earlier visit stay
        // visible.
        showThumbnails();
    }

    public void pickImage(View view) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a result for another request, or a result without data is dropped with
        // no message.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) return;

        try {
            // An unreadable URI makes openInputStream throw, and a stream that is not an image
            // makes decodeStream return null; both end at the same toast below.
            Bitmap image = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
            if (image == null) throw new Exception("not an image");

            PrescriptionImageModel obj = new PrescriptionImageModel();
            obj.image = image;
            // Centre-crops to a 120 by 120 pixel square, whatever the picture's shape.
            obj.thumbnail = ThumbnailUtils.extractThumbnail(image, 120, 120);
            ConfigHelper.myPrescriptionImageList.add(obj);
            showThumbnails();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Could not read that image", Toast.LENGTH_SHORT).show();
        }
    }

    private void showThumbnails() {
        // Clears the row first, so each call rebuilds it from the whole list instead of adding
        // duplicates.
        thumbnailList.removeAllViews();
        for (PrescriptionImageModel obj : ConfigHelper.myPrescriptionImageList) {
            ImageView thumbnail = new ImageView(this);
            thumbnail.setImageBitmap(obj.thumbnail);
            thumbnail.setPadding(8, 8, 8, 8);
            thumbnailList.addView(thumbnail);
        }
    }

    public void nextStep(View view) {
        if (ConfigHelper.myPrescriptionImageList.size() == 0) {
            Toast.makeText(getApplicationContext(), "Please add a photo of your prescription", Toast.LENGTH_SHORT).show();
        } else {
            startActivity(new Intent(getApplicationContext(), ProcessCartActivity.class));
        }
    }
}
