/*
 * Lets the user pick a background image with the camera or the gallery, crop it, preview it and
 * save its path as the curtain background. A camera or gallery click starts an activity for result
 * (907 or 908), and onActivityResult hands the image to startCrop. The cropper's result is loaded
 * with Glide into the preview and held in backgroundPath. The apply button then writes
 * backgroundPath and the theme value to shared preferences and restarts CurtainServiceBeta if it
 * is running. backgroundPath is seeded from the saved preference in onCreate, so it starts as the
 * last applied image or empty.
 */
package com.solvira.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solvira.R;
import com.solvira.Utilities.AlwaysOnManager;
import com.solvira.Utilities.AppUtils;
import com.solvira.Utilities.KurtainAnalytics;
import com.solvira.Utilities.ServiceActions;
import com.solvira.services.CurtainServiceBeta;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

public class CustomThemeActivity extends AppCompatActivity {
    private final String TAG = CustomThemeActivity.class.getSimpleName();
    private TextView cameraOption, galleryOption;
    private ImageView customImageView;
    private ProgressBar progressBar;
    private ImageView toolbarBackButton;
    private TextView toolbarTitle;
    private Button applyButton;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Path of the image in the preview. Empty means the bundled default drawable. It is written to
     * preferences only when apply is pressed.
     */
    private String backgroundPath;
    /**
     * Set when the camera is launched: first to a timestamp used as a file prefix, then to the
     * temp file's absolute path. It is read back when result 907 arrives.
     */
    private String cameraImagePath;
    /**
     * The same object as this, kept for anonymous listeners that need the activity as a Context.
     */
    private Activity activity;

    private Tracker tracker;
    private KurtainAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_theme);
        activity = this;
        analytics = (KurtainAnalytics) getApplication();
        // Runs before the views are bound. Its dialog or permission prompt is asynchronous and
        // does not hold up the rest of onCreate.
        requestStoragePermission();

        // One screen-view hit, named custom_theme_screen, is sent each time the activity is
        // created.
        tracker = analytics.getDefaultTracker();
        tracker.enableAdvertisingIdCollection(true);
        tracker.setScreenName("custom_theme_screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        bindViews();
        // bindViews must run first because it creates preferences. An empty default selects the
        // bundled drawable below.
        backgroundPath = preferences.getString("curtain_bg_path", "");
        DrawableRequestBuilder drawableRequestBuilder;
        if (backgroundPath.isEmpty()) {
            // The bundled drawable needs no load listener, so no progress bar is shown for it.
            progressBar.setVisibility(View.GONE);
            drawableRequestBuilder = Glide.with(activity).load(R.drawable.bb_black);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            drawableRequestBuilder = Glide.with(activity).load(backgroundPath);
            // Only a successful load hides the progress bar. Both callbacks return false, so
            // Glide's default handling of the result still applies.
            drawableRequestBuilder.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                 boolean isFromMemoryCache, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }
            });
        }
        drawableRequestBuilder.into(customImageView);
        setClickListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 908 is the gallery pick, and its content URI goes straight to the cropper.
        if (requestCode == 908 && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            AppUtils.logError(TAG, "uri: " + selectedImage);
            startCrop(selectedImage);
        }
        // 907 is the camera shot written to cameraImagePath; cropping goes ahead even if resize or
        // rotate throws.
        if (requestCode == 907 && resultCode == Activity.RESULT_OK) {
            // resizeAndRotateImage rewrites the photo file in place before cropping, so the
            // cropper gets the adjusted image when it succeeds.
            try {
                AppUtils.resizeAndRotateImage(cameraImagePath);
                startCrop(Uri.fromFile(new File(cameraImagePath)));
            } catch (Exception e) {
                startCrop(Uri.fromFile(new File(cameraImagePath)));
            }
        }

        // The cropper reports back under its own request code. On success the cropped file is
        // resized and rotated, shown in the preview and kept as backgroundPath.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri imageUri = result.getUri();
                // Turns the cropped content URI into a file path, so AppUtils and Glide work on
                // the file and the path can be stored in preferences.
                String imagePath = AppUtils.getRealPathFromUri(imageUri, activity);
                AppUtils.resizeAndRotateImage(imagePath);
                progressBar.setVisibility(View.VISIBLE);
                DrawableRequestBuilder drawableRequestBuilder = Glide.with(activity).load(imagePath);
                drawableRequestBuilder.listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                     boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                });
                drawableRequestBuilder.into(customImageView);
                // The new image is only previewed here. Enabling the apply button lets the user
                // save it and restart the service.
                backgroundPath = imagePath;
                enableApplyButton();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    private void startCrop(Uri imageUri) {
        // Opens the cropper with guidelines and a fixed 9:16 rectangle
        CropImage.ActivityBuilder builder = CropImage.activity(imageUri);
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.setFixAspectRatio(true);
        builder.setCropShape(CropImageView.CropShape.RECTANGLE);
        builder.setAspectRatio(9, 16);
        builder.setAutoZoomEnabled(true);
        // Starting from this activity routes the cropper's result back to onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        builder.start(this);
    }

    private void requestStoragePermission() {
        // Nothing happens when write access is already granted, or below Android M, where
        // permissions are granted at install.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // After an earlier denial, the dialog sends the user to the app's settings instead
                // of asking again. Otherwise the system prompt is shown with request code 787.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new android.app.AlertDialog.Builder(activity)
                            .setTitle("Storage Permission")
                            .setMessage("We need this permission so that you can easily change your picture.")
                            .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    AppUtils.openAppSettings(activity);
                                }
                            })
                            .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.showToast(activity, "Storage Permission Declined");
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{android.Manifest.permission.
                                WRITE_EXTERNAL_STORAGE}, 787);
                    }
                }
            }
        }
    }


    /**
     * Called after apply, so the grey, disabled button marks the current image as applied. A new
     * crop result turns it back on through enableApplyButton.
     */
    private void disableApplyButton() {
        applyButton.setBackgroundColor(getResources().getColor(R.color.color_gray_9e));
        applyButton.setEnabled(false);
        applyButton.setClickable(false);
    }
    private void enableApplyButton(){
        applyButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        applyButton.setEnabled(true);
        applyButton.setClickable(true);
    }
    private void bindViews() {
        toolbarBackButton = (ImageView) findViewById(R.id.toolbarBackIV);
        toolbarTitle = (TextView) findViewById(R.id.toolbarTV);
        cameraOption = (TextView) findViewById(R.id.tv_choose_camera);
        galleryOption = (TextView) findViewById(R.id.tv_choose_gallery);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        customImageView = (ImageView) findViewById(R.id.customInageView);
        applyButton = (Button) findViewById(R.id.applyCustomThemeButton);

        toolbarTitle.setText("Custom Theme");
        // The same preference file that GifScreen uses. The editor is kept for the apply button's
        // writes.
        preferences = getSharedPreferences("preference_name", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    private void setClickListeners() {
        cameraOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent cameraActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File imageFile = null;
                // The timestamp is only the temp-file prefix. createTempFile adds its own unique
                // part and the .jpg suffix inside the app's Pictures folder.
                cameraImagePath = System.currentTimeMillis() + "";
                File mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                try {
                    imageFile = File.createTempFile(cameraImagePath, ".jpg", mediaStorageDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (imageFile != null) {
                    cameraImagePath = imageFile.getAbsolutePath();
                }

                // The camera app writes the full-size photo to this FileProvider URI. The
                // authority string must match a FileProvider declared for the app, or
                // getUriForFile throws.
                Uri imageUri = FileProvider.getUriForFile(
                        getApplicationContext(),
                        "com.solvira.android.fileprovider",
                        imageFile);
                cameraActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraActionIntent, 907);
            }
        });
        galleryOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_PICK on the external images collection, wrapped in a chooser. The picked
                // item comes back as result 908.
                Intent i = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "Select Picture"), 908);
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preferences are written before the restart below, whether or not the service is
                // running.
                preferencesEditor.putString("curtain_bg_path", backgroundPath).apply();
                preferencesEditor.putInt("theme", 99).apply();
                Intent intentStartForegroundService = new Intent(getApplicationContext(), CurtainServiceBeta.class);
                intentStartForegroundService.setAction(ServiceActions.startForegroundAction);

                Intent intentStopService = new Intent(getApplicationContext(), CurtainServiceBeta.class);
                intentStopService.setAction(ServiceActions.stopForegroundAction);
                // Only a running service is restarted: it is stopped, started again with the
                // foreground action, and AlwaysOnManager is started. When the service is not
                // running, the new settings are only saved.
                if(AppUtils.isServiceRunning(getApplicationContext(), CurtainServiceBeta.class)){
                    stopService(intentStopService);
                    getApplicationContext().startService(intentStartForegroundService);
                    AlwaysOnManager.start(getApplicationContext(), "Main");
                }
                AppUtils.showToast(activity, "Applying Custom Theme");
                disableApplyButton();
            }
        });

        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the default back behaviour, which finishes this activity.
                onBackPressed();
            }
        });
    }

}
