/*
 * Runs the photo paths end to end against the stub service. A photo is taken with the camera or
 * picked from the gallery, previewed on the upload screen, sent, and then shown on the shop's
 * details and in the zoomable viewer. JPEGs are made in memory with ImageIO and written to where
 * the app reads them: the file named by the camera intent's uri, or a content uri registered with
 * the resolver. The cache test calls HttpServices and ImageManager directly and shows how the
 * passed modification time decides between the stored copy and a new download.
 */
package com.dalrator.trafikterkep;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.dalrator.trafikterkep.activity.SelectPhotoSourceActivity;
import com.dalrator.trafikterkep.activity.TobaDetailsActivity;
import com.dalrator.trafikterkep.activity.UploadImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static com.dalrator.trafikterkep.ShopDetailsTest.open;
import static com.dalrator.trafikterkep.ShopDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo upload, then shown on the details screen; rules: the photo cache, the upload preview. */
public class PhotoUploadTest extends AppTestBase {

    @Before
    public void storage() {
        // Storage is marked mounted before the directories are set up, as on a device with storage
        // present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.initDirectories(); // as the splash does
    }

    private static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black RGB image of the given size; only its dimensions matter to the checks.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static File file(byte[] data) throws Exception {
        // A temp file holding the bytes, for the upload call that takes a File.
        File f = File.createTempFile("photo", ".jpg");
        return Files.write(f.toPath(), data).toFile();
    }

    private static Bitmap preview(UploadImageActivity upload) throws Exception {
        // Waits until the OK button is enabled before reading the preview bitmap.
        assertTrue(settle(() -> upload.findViewById(R.id.btn_ok).isEnabled(), 10000));
        return ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    private static Bitmap shownPhoto(Activity details) throws Exception {
        View image = details.findViewById(R.id.image);
        // The details screen puts the photo in the view's background, not in its image content;
        // the wait ends when a bitmap drawable is there.
        assertTrue(settle(() -> image.getBackground() instanceof BitmapDrawable, 10000));
        return ((BitmapDrawable) image.getBackground()).getBitmap();
    }

    @Test
    public void cameraPhotoIsUploadedThenShownOnDetailsAndInViewer() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        // The take-photo choice relies on the package manager reporting a camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        syncedDatabase();
        TobaDetailsActivity details = open(7);
        // Waits for the image info line to show before using the upload button.
        assertTrue(settle(() -> details.findViewById(R.id.tv_image_info).getVisibility() == View.VISIBLE, 10000));
        details.findViewById(R.id.btn_upload).performClick();
        Activity select = follow(details);
        viewWithText(select, R.string.take_photo).performClick();
        Intent capture = shadowOf(select).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target is a content uri whose authority is the package name plus
        // ".provider", not a plain file uri.
        assertEquals(app.getPackageName() + ".provider", output.getAuthority());
        // the camera app writes the photo into the file that the provider's uri names
        Files.write(new File(app.getExternalFilesDir(null), output.getPath().replace("/external_files/", "")).toPath(), jpeg(640, 480));
        // The capture result arrives only after the file is written, as it would come back from a
        // camera app.
        shadowOf(select).receiveResult(capture, Activity.RESULT_OK, null);
        UploadImageActivity upload = (UploadImageActivity) follow(select);
        // 640 px is within the preview's 800 px limit, so the photo keeps its full width.
        assertEquals(640, preview(upload).getWidth());
        upload.findViewById(R.id.btn_ok).performClick();
        // OK brings up a confirmation dialog; its positive button starts the upload, and the
        // screen finishes once the upload is done.
        assertTrue(settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(settle(upload::isFinishing, 5000));

        TobaDetailsActivity again = open(7);
        // Opened again, shop 7 shows the uploaded 640x480 photo, and the button now offers a new
        // photo.
        assertEquals(480, shownPhoto(again).getHeight());
        assertEquals(again.getString(R.string.upload_new_photo), text(again, R.id.btn_upload));
        again.findViewById(R.id.image).performClick();
        ImageView zoomable = follow(again).findViewById(R.id.image);
        assertTrue(settle(() -> zoomable.getDrawable() != null, 10000));
        assertEquals(640, zoomable.getDrawable().getIntrinsicWidth());
        float[] m = new float[9];
        zoomable.getImageMatrix().getValues(m);
        // m[0] is the horizontal scale of the image matrix; view width over 640 means the photo
        // exactly fills the width.
        assertEquals((float) zoomable.getWidth() / 640, m[0], 1e-4); // zoom 1 fits the width
    }

    @Test
    public void photoCacheFollowsTheServiceModificationTime() throws Exception {
        syncedDatabase();
        HttpServices services = new HttpServices(app);
        // Each upload for shop 10 replaces the photo the stub service returns for it.
        services.uploadFile("", "device", 10, file(jpeg(640, 480)));
        ImageManager images = new ImageManager(app, "tobas");
        // The third number passed to getImage is the modification time the cache compares; 100
        // fetches the first, 640 px photo.
        assertEquals(640, images.getImage(10, ImageManager.SIZE_NORMAL, 100, true, null).getWidth());
        services.uploadFile("", "device", 10, file(jpeg(320, 240)));
        // same modification time: the stored copy; newer: fetched again
        assertEquals(640, images.getImage(10, ImageManager.SIZE_NORMAL, 100, true, null).getWidth());
        // Time 101 is newer than the stored 100, so the 320 px photo is downloaded.
        assertEquals(320, images.getImage(10, ImageManager.SIZE_NORMAL, 101, true, null).getWidth());
        // a failed fetch keeps the stored copy
        app.setServiceUrl("http://localhost:1");
        // No service answers at this url, so the fetch for time 102 fails.
        assertEquals(320, images.getImage(10, ImageManager.SIZE_NORMAL, 102, true, null).getWidth());

        // downloads turned off: the details screen shows the stored photo, without the upload button
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disable_image_downloading", true).commit();
        TobaDetailsActivity details = open(10);
        assertEquals(320, shownPhoto(details).getWidth());
        assertEquals(View.GONE, details.findViewById(R.id.btn_upload).getVisibility());
        // nothing stored: the photo block is hidden
        TobaDetailsActivity none = open(11);
        // Shop 11 has no stored photo here, so the whole photo block is hidden, not just the
        // button.
        assertTrue(settle(() -> none.findViewById(R.id.ll_image).getVisibility() == View.GONE, 10000));
    }

    @Test
    public void galleryPhotoPreviewIsShrunkAndTurnedByExifAndFailedUploadTold() throws Exception {
        SelectPhotoSourceActivity select = start(SelectPhotoSourceActivity.class,
                new Intent(app, SelectPhotoSourceActivity.class).putExtra("toba_id", 11));
        viewWithText(select, R.string.select_from_gallery).performClick();
        Intent chooser = shadowOf(select).getNextStartedActivity();
        // The gallery request is wrapped in a chooser, and the intent inside it is GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // a 2000x1000 JPEG whose EXIF block says "turn by 90 degrees" (orientation 6)
        byte[] photo = jpeg(2000, 1000), exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream withExif = new ByteArrayOutputStream();
        // The EXIF block goes in after the first two bytes, the JPEG start-of-image marker, so it
        // comes before the rest of the picture data.
        withExif.write(photo, 0, 2);
        withExif.write(exif);
        withExif.write(photo, 2, photo.length - 2);
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // Robolectric serves this stream when the app opens the picked uri.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(withExif.toByteArray()));
        shadowOf(select).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        UploadImageActivity upload = (UploadImageActivity) follow(select);
        // longer side at most 800 by a power-of-two step (2000 / 4), then turned
        Bitmap preview = preview(upload);
        // 2000x1000 sampled down by 4 gives 500x250, within 800; the quarter turn swaps this to
        // 250 wide and 500 high.
        assertEquals(250, preview.getWidth());
        assertEquals(500, preview.getHeight());

        // the service can't be reached: the failure is told and the photo can be sent again
        app.setServiceUrl("http://localhost:1");
        // With the service unreachable, this upload fails.
        upload.findViewById(R.id.btn_ok).performClick();
        assertTrue(settle(() -> upload.getString(R.string.photo_upload_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The button is enabled again, which is what lets the upload be tried once more.
        assertTrue(upload.findViewById(R.id.btn_ok).isEnabled());
    }
}
