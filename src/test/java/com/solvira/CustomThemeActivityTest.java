/*
 * Tests CustomThemeActivity's picture flow, with storage permission granted in setUp. A gallery
 * pick (request 908) or camera shot (907) leads to the crop screen (request 203), which crop()
 * builds and whose result it hands back. Apply then saves the cropped file's path and theme 99 and
 * restarts the curtain service. The apply button is looked up once; it is enabled only while a
 * crop is waiting to be applied.
 */
package com.solvira;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;

import com.solvira.Utilities.ServiceActions;
import com.solvira.activity.CustomThemeActivity;
import com.solvira.services.CurtainServiceBeta;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.solvira.TestSupport.context;
import static com.solvira.TestSupport.nextStarted;
import static com.solvira.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomThemeActivityTest {
    private CustomThemeActivity screen;
    private Button apply;

    @Before
    public void setUp() {
        shadowOf(context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(CustomThemeActivity.class).setup().get();
        apply = screen.findViewById(R.id.applyCustomThemeButton);
    }

    /**
     * Writes a blank 100 x 100 JPEG for the cropper to read.
     */
    private static void writePicture(File file) throws Exception {
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Runs the crop screen the activity started and hands its result back. */
    private ShadowActivity.IntentForResult crop() {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(203, request.requestCode);
        assertEquals(CropImageActivity.class.getName(), request.intent.getComponent().getClassName());
        // Only create() runs on the cropper; its result code and intent are then passed to the
        // screen's onActivityResult under request code 203.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, request.intent).create().get();
        screen.onActivityResult(203, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        return request;
    }

    @Test
    public void galleryPictureIsCroppedAndApplied() throws Exception {
        // CurtainServiceBeta is marked as running, and apply must then send it the start action.
        TestSupport.running(CurtainServiceBeta.class);
        File picked = new File(screen.getFilesDir(), "picked.jpg");
        writePicture(picked);
        screen.findViewById(R.id.tv_choose_gallery).performClick();
        assertEquals(908, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        screen.onActivityResult(908, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop();

        apply.performClick();
        String path = prefs().getString("curtain_bg_path", "");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        // The 100 x 100 pick is stored as 56 x 99, so curtain_bg_path points at the cropper's
        // output rather than the picked file.
        assertEquals(56, size.outWidth);
        assertEquals(99, size.outHeight);
        assertEquals(99, prefs().getInt("theme", 0));
        assertEquals(ServiceActions.startForegroundAction, nextStarted(CurtainServiceBeta.class).getAction());
        assertEquals("Applying Custom Theme", ShadowToast.getTextOfLatestToast());
        assertFalse(apply.isEnabled());
    }

    @Test
    public void cameraShotIsCroppedWhileCancelsAndCropErrorsChangeNothing() throws Exception {
        // A cancelled camera leaves the saved background as it was.
        screen.findViewById(R.id.tv_choose_camera).performClick();
        shadowOf(screen).getNextStartedActivityForResult();
        screen.onActivityResult(907, Activity.RESULT_CANCELED, null);
        apply.performClick();
        assertEquals("", prefs().getString("curtain_bg_path", null));

        screen.findViewById(R.id.tv_choose_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(907, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is told to write to a file-provider URI. The test creates the matching file
        // in the external Pictures directory from the URI's last path segment, then reports
        // success with no data intent.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.solvira.android.fileprovider", output.getAuthority());
        File shot = new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        writePicture(shot);
        screen.onActivityResult(907, Activity.RESULT_OK, null);
        // The crop must use the camera file itself as its source.
        assertEquals(Uri.fromFile(shot), crop().intent.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE"));
        assertTrue(apply.isEnabled());

        apply.performClick();
        assertFalse(apply.isEnabled());
        String applied = prefs().getString("curtain_bg_path", "");
        // A gallery result naming a file that does not exist still goes through crop(). It must
        // leave apply disabled and the saved path as it was.
        screen.onActivityResult(908, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(shot.getParent(), "missing.jpg"))));
        crop();
        assertFalse(apply.isEnabled());
        assertEquals(applied, prefs().getString("curtain_bg_path", ""));
    }

    @Test
    public void storagePermissionRationaleIsExplained() {
        // With storage denied and a rationale due, the activity must show a "Storage Permission"
        // dialog while it starts.
        shadowOf(context()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Robolectric.buildActivity(CustomThemeActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage Permission", shadowOf(dialog).getTitle());
    }
}
