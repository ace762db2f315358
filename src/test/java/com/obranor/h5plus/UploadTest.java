/*
 * Tests the avatar and business-licence upload bridge calls. In each flow the page asks for a
 * picture, a chooser offers camera or album, the test plays back the camera, crop or album result,
 * and the app uploads the file to a local backend and answers a callback script. A MediaStore
 * provider is registered before the activity opens, because Robolectric has none. It answers every
 * query with one row that points at picked.png in the test's data folder. A successful upload is
 * checked by reading back the stored file that the answer's URL names.
 */
package com.obranor.h5plus;

import static com.torrovia.obranor.company.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import backend.BackendServer;

import com.torrovia.obranor.company.MainActivity;
import com.torrovia.obranor.company.R;
import com.torrovia.obranor.company.utils.ObranorUrls;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Same host and port that uploaded() strips from answer URLs. Posting here after the backend
     * has stopped gives the failure answer.
     */
    private static final String UPLOAD = "http://127.0.0.1:18088/api/upload";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read by the provider's query at call time, not when the provider is built.
     */
    private File data;
    private MainActivity main;

    /** The page open, with a media provider (none in Robolectric) for a camera intent's file scan and the album's row. */
    @Before
    public void openTheAppPage() throws Exception {
        ContentProvider media = new ContentProvider() {
            public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
            public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
                MatrixCursor row = new MatrixCursor(new String[] {"_id", "_data"});
                // Every query gets this single row, whatever URI it asks about. Its _id of 7
                // matches the album URI used in the licence test.
                row.addRow(new Object[] {7, new File(data, "picked.png").getPath()});
                return row;
            }
            public boolean onCreate() { return true; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        // Assigned after the provider is registered. This works because query reads the field only
        // when it runs.
        data = tmp.newFolder();
        main = open(launch().putExtra("url", "")).get();
    }

    /** The page asks for a picture, the user picks camera (0) or album (1): answers the screen started. */
    private Intent choose(String function, String callback, String url, int item) {
        // The chooser must list camera first and album second, so the item index decides the
        // action the started intent carries: 0 gives image capture, 1 gives pick.
        msCall("widget", function, "{\"callback\":\"" + callback + "\",\"params\":{\"imageUrl\":\"" + url + "\"}}");
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new String[] {"相机", "相册"}, choice.getItems());
        choice.clickOnItem(item);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(item == 0 ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, started.getAction());
        return started;
    }

    /**
     * Waits for the first script that calls this callback and returns the latest script.
     */
    private static String answer(String callback) throws Exception {
        await(() -> lastScript().startsWith("javascript:" + callback + "("));
        return lastScript();
    }

    /** Camera picture, crop, upload: the page's answer. */
    private String avatar(String url, String callback) throws Exception {
        Intent camera = choose("uploadAvatar", callback, url, 0);
        // The capture file is written before RESULT_OK with null data is returned, so the app
        // reads the picture from its own file path. The crop result then returns an empty intent.
        write(new File(ObranorUrls.OBRANOR_APP_FILE_PATH, "tmp_pic_msHead.jpg"), "head".getBytes());
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
        return answer(callback);
    }

    /** The stored upload a page answer 1 names. */
    private byte[] uploaded(String script) throws Exception {
        // Accepts only success answers (code 1). The JSON between the first comma and the last
        // parenthesis holds "url", and dropping the server prefix turns it into a path under data.
        // For example, .../files/a.jpg becomes data/a.jpg.
        assertTrue(script, script.matches("javascript:\\w+\\(1,.*"));
        String url = new JSONObject(script.substring(script.indexOf(',') + 1, script.lastIndexOf(')'))).getString("url");
        return Files.readAllBytes(new File(data, url.replace("http://127.0.0.1:18088/files/", "")).toPath());
    }

    /** The picture was compressed into tmp_pic_business.jpg, and that was uploaded. */
    private void assertSentCompressed(String callback, byte[] png) throws Exception {
        // The compressed JPEG must be non-empty, differ from the PNG source, and match the
        // uploaded bytes exactly.
        byte[] jpeg = Files.readAllBytes(new File(ObranorUrls.OBRANOR_APP_FILE_PATH, "tmp_pic_business.jpg").toPath());
        assertTrue(jpeg.length > 0 && !Arrays.equals(png, jpeg));
        assertArrayEquals(jpeg, uploaded(answer(callback)));
    }

    @Test
    public void avatarFromTheCameraIsCroppedAndUploaded() throws Exception {
        // A backend reply with isSuccess false. Uploading to this URL makes the answer carry its
        // message.
        write(new File(data, "refused.json"), "{\"isSuccess\":false,\"message\":\"too big\",\"body\":{\"fileUrl\":\"\"}}".getBytes());
        // Picking the album only checks that the pick intent targets external images. That result
        // is never returned.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, choose("uploadAvatar", "up0", UPLOAD, 1).getData());
        BackendServer backend = backend(data);
        try {
            assertEquals("head", new String(uploaded(avatar(UPLOAD, "up1"))));
            // The three avatar runs cover a stored upload, a refused reply passed through as its
            // message, and, after the backend stops, the fixed data-error message.
            assertEquals("javascript:up2(0,{\"message\":\"too big\"});", avatar(backend.url() + "/files/refused.json", "up2"));
        } finally {
            backend.stop();
        }
        assertEquals("javascript:up3(0,{\"message\":\"返回数据错误\"});", avatar(UPLOAD, "up3"));
    }

    @Test
    public void businessLicenseFromAlbumOrCameraIsCompressedAndUploaded() throws Exception {
        // The launcher icon gives a real image, so compressing it yields bytes different from the
        // source.
        byte[] png = RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.ic_launcher).readAllBytes();
        write(new File(data, "picked.png"), png);
        BackendServer backend = backend(data);
        try {
            Intent album = choose("uploadBusinessLicense", "lic1", UPLOAD, 1);
            Intent image = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
            shadowOf(main).receiveResult(album, Activity.RESULT_OK, image);
            assertSentCompressed("lic1", png);

            Intent camera = choose("uploadBusinessLicense", "lic2", UPLOAD, 0);
            // On the camera path the capture file is tmp_pic_business.jpg itself, pre-filled with
            // the PNG. Compression overwrites it, so comparing against the PNG still proves it
            // changed.
            write(new File(ObranorUrls.OBRANOR_APP_FILE_PATH, "tmp_pic_business.jpg"), png);
            shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
            assertSentCompressed("lic2", png);
        } finally {
            backend.stop();
        }
    }
}
