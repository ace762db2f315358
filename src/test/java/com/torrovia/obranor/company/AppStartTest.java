package com.torrovia.obranor.company;

import static com.torrovia.obranor.company.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;

import backend.BackendServer;

import com.torrovia.obranor.company.utils.ADImageUpdate;
import com.torrovia.obranor.company.utils.ObranorUrls;
import com.torrovia.obranor.company.utils.ObranorUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File appFile(String name) {
        return new File(ObranorUrls.getAppFilePath(RuntimeEnvironment.getApplication()), name);
    }

    @Test
    public void firstStartUnpacksThePackageAndShowsItsPageWhenItAsks() throws Exception {
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        open(next);
        assertEquals("1", ObranorUtils.readTxt());
        assertTrue(appFile("index.html").exists());
        assertEquals(Uri.fromFile(appFile("index.html")).toString(), loadedUrl);
        assertEquals(0f, MainActivity.webView.getAlpha(), 0);
        msCall("default", "hideLaunchView", "{}");
        assertEquals(1f, MainActivity.webView.getAlpha(), 0);
    }

    @Test
    public void unpacksAgainOnlyWhenTheBundledPackageIsNewer() throws Exception {
        launch();
        write(appFile("index.html"), "kept".getBytes());
        launch();
        assertEquals("kept", ObranorUtils.readTxt(appFile("index.html").getPath()));
        write(appFile("webapp_version.txt"), "0".getBytes());
        launch();
        assertEquals("1", ObranorUtils.readTxt());
        assertNotEquals("kept", ObranorUtils.readTxt(appFile("index.html").getPath()));
    }

    @Test
    public void deepLinkStaysWithinTheAppPage() throws Exception {
        Intent next = launch();
        open(next);
        String start = loadedUrl;
        open(new Intent(next).putExtra("title", "Orders"));
        assertEquals(start, loadedUrl);
        open(next.putExtra("url", "#/orders"));
        assertEquals(start + "#/orders", loadedUrl);
        open(next.putExtra("url", "../x"));
        assertEquals(start, loadedUrl);
    }

    @Test
    public void backWalksHistoryThenAsksForASecondPress() throws Exception {
        MainActivity main = open(launch()).get();
        ShadowWebView page = shadowOf(MainActivity.webView);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        page.pushEntryToHistory(loadedUrl);
        page.pushEntryToHistory(loadedUrl + "#/orders");
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(loadedUrl, MainActivity.webView.getUrl());
        page.pushEntryToHistory(loadedUrl + "#!/index.html");
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(loadedUrl + "#!/index.html", MainActivity.webView.getUrl());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseAndResumeTellThePage() throws Exception {
        ActivityController<MainActivity> main = open(launch());
        main.pause();
        assertEquals("javascript:native && native.trigger('background');;", lastScript());
        main.resume();
        assertEquals("javascript:native && native.trigger('foreground');;", lastScript());
    }

    @Test
    public void adPictureIsShownAndOnlyAPlainLaunchFetchesANewerOne() throws Exception {
        File data = tmp.newFolder();
        byte[] png = new byte[4096];
        int n = RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.ic_launcher).read(png);
        write(new File(data, "advert/ad_7.png"), Arrays.copyOf(png, n));
        BackendServer backend = backend(data);
        try {
            final File adVersion = new File(ObranorUtils.OUT_FILE_PATH + "/advert/ad_version.txt");
            adVersion.delete();
            new File(ObranorUtils.AD_IMAGE_PATH).delete();
            Intent next = launch();
            open(new Intent(next).putExtra("url", ""));
            Thread.sleep(300);
            assertFalse(adVersion.exists());

            open(next);
            await(() -> new File(ObranorUtils.AD_IMAGE_PATH).length() > 0);
            assertEquals("7", ObranorUtils.readTxt(adVersion.getPath()));

            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            ImageView startImage = (ImageView) start.findViewById(R.id.start_image);
            assertNotEquals(R.drawable.start, shadowOf(startImage.getBackground()).getCreatedFromResId());
        } finally {
            backend.stop();
        }
        Bitmap picture = Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565);
        new ADImageUpdate(RuntimeEnvironment.getApplication()).saveMyBitmap(tmp.getRoot() + "/gone", "/ad_image.png", picture);
        assertFalse("a folder that can't be written is skipped", new File(tmp.getRoot(), "gone").exists());
    }
}
