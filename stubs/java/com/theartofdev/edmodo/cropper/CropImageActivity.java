/*
 * Stand-in for the image cropper's crop screen (the cropper is not served): cuts the picture's
 * centre to the asked aspect ratio, writes it to a file and returns its URI, or returns 204 with
 * the error when the picture can't be read.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        // The crop is made here at once, with no crop window shown, unlike the library's activity,
        // where the user moves and resizes the window before the result comes back.
        try (InputStream input = getContentResolver().openInputStream(source)) {
            Bitmap picture = BitmapFactory.decodeStream(input);
            if (picture == null) {
                throw new IOException("Cannot read the picture " + source);
            }
            int width = picture.getWidth();
            int height = picture.getHeight();
            if (intent.hasExtra(CropImage.EXTRA_ASPECT_X)) {
                int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
                int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
                width = Math.min(width, height * aspectX / aspectY);
                height = Math.min(height, width * aspectY / aspectX);
            }
            Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
                    (picture.getHeight() - height) / 2, width, height);
            File output = new File(getFilesDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(output)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }
}
