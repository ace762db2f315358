package com.torrovia.upgradesplash;

import static com.torrovia.obranor.company.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;

import com.torrovia.activity.WebActivity;
import com.torrovia.core.utils.EasyFile;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** As in a new app process: no earlier test's context or version. */
    @Before
    public void freshSingletons() throws Exception {
        for (Field f : new Field[] {SplashManger.class.getDeclaredField("splashManger"),
                SplashUpgradeUtils.class.getDeclaredField("splashUpgradeUtils")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The first answer the page's bridge takes for callbackId id (later ones it drops). */
    private static String answer(WebView page, String id) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500; i++) {
            String js = shadowOf(page).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"responseId\":\"" + id + "\"")) {
                return js;
            } else if (main.isIdle()) {
                Thread.sleep(20);
            } else {
                main.runOneTask();
            }
        }
        throw new AssertionError("no answer");
    }

    /** A page in WebActivity sends {handlerName:"Action", data:{action:"Upgrade", method:"check"}} with callbackId id. */
    private static void check(WebView page, String id) throws Exception {
        pageSend(page, "{\"data\":{\"handlerName\":\"Action\",\"data\":{\"action\":\"Upgrade\",\"method\":\"check\"}},\"callbackId\":\"" + id + "\"}");
    }

    @Test
    public void checkAnswersTheNewerNativeVersionOrNoUpdate() throws Exception {
        File data = tmp.newFolder();
        File apk = write(new File(data, "native/app1.apk"), new byte[] {1});
        BackendServer backend = backend(data);
        try {
            WebView page = (WebView) Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "about:blank"))
                    .setup().get().findViewById(com.torrovia.hybridcore.R.id.webView);
            check(page, "cb_1");
            assertTrue(answer(page, "cb_1").contains("{\"success\":false,\"data\":\"暂无更新\"}"));
            apk.renameTo(new File(data, "native/app2.apk"));
            check(page, "cb_2");
            String first = answer(page, "cb_2");
            assertTrue(first.contains("{\"success\":true,\"data\":{\"versionCode\":2,"));
            idle();
            assertEquals("answered once", first, shadowOf(page).getLastEvaluatedJavascript());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void acceptedWebUpgradeIsCheckedAndUnpackedAndSplashsKept() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File data = tmp.newFolder();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(write(new File(data, "web/web20.zip"), new byte[0])));
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write("new page".getBytes());
        zip.putNextEntry(new ZipEntry("webapp_version.txt"));
        zip.write("20".getBytes());
        zip.close();
        write(new File(data, "splash/s1.png"), new byte[] {9, 8, 7});
        BackendServer backend = backend(data);
        List<Object> done = new ArrayList<>();
        UpgradeManger.UpgradeListener listener = new UpgradeManger.UpgradeListener() {
            public boolean newVersionCallback(boolean newVersion) {
                return true;
            }

            public void checkUpgradeDownloadComplete(Object upgrade) {
                done.add(upgrade);
            }

            public void nativeUpgrade(Object upgradeNative) {
            }
        };
        File index = new File(EasyFile.fullFileName(app, "web/index.html"));
        try {
            new UpgradeManger(app).downloadUpgrade(new JSONObject("{\"file\":{\"url\":\""
                    + backend.url() + "/files/web/web20.zip\",\"md5\":\"0123456789abcdef0123456789abcdef\"}}"), listener);
            await(() -> done.size() == 1);
            assertNull(done.get(0));
            assertFalse(index.exists());

            new UpgradeManger(app).checkUpgrade(listener);
            await(() -> done.size() == 2);
            assertEquals(20, ((JSONObject) done.get(1)).getInt("version"));
            assertEquals("new page", EasyFile.readFileAsText(app, "web/index.html"));
            assertEquals("20", EasyFile.readFileAsText(app, "web/webapp_version.txt"));

            JSONArray splashs = new JSONArray(EasyFile.readFileAsText(app, "splash/splash.json"));
            assertEquals(backend.url() + "/files/splash/s1.png", splashs.getJSONObject(0).getString("image"));
            File image = new File(EasyFile.fullFileName(app, "splash/s1.png"));
            await(() -> image.length() == 3);
        } finally {
            backend.stop();
        }
    }

    /** Legacy graphics can't decode a file Uri: keep the one the view gets. */
    @Implements(ImageView.class)
    public static class Picture extends ShadowView {
        Uri uri;

        @Implementation
        protected void setImageURI(Uri uri) {
            this.uri = uri;
        }
    }

    @Test
    @Config(shadows = Picture.class)
    public void splashViewShowsThePictureCountsDownAndReportsClicks() throws Exception {
        File picture = tmp.newFile("s.png");
        List<String> heard = new ArrayList<>();
        SplashView splash = new SplashView(RuntimeEnvironment.getApplication());
        splash.setSplashListener(new SplashView.SplashListener() {
            public void onImageClick(SplashView view) {
                heard.add("image");
            }

            public void onTimeClick(SplashView view) {
                heard.add("time");
            }

            public void onCompleted(SplashView view) {
                heard.add("done");
            }
        });
        splash.setTimeout(2);
        splash.show(picture.getPath());
        ImageView image = (ImageView) splash.findViewById(R.id.splash_image_view);
        TextView time = (TextView) splash.findViewById(R.id.textTiming);
        assertEquals(Uri.fromFile(picture), ((Picture) Shadow.extract(image)).uri);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        assertEquals("2s", time.getText().toString());
        image.performClick();
        time.performClick();
        main.idleFor(Duration.ofSeconds(1));
        assertEquals("[image, time]", heard.toString());
        main.idleFor(Duration.ofSeconds(1));
        assertEquals("0s", time.getText().toString());
        assertEquals("[image, time, done]", heard.toString());
    }

    @Test
    public void anUnreadableWebVersionCountsAsNone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        write(new File(EasyFile.fullFileName(app, "web/webapp_version.txt")), new byte[0]);
        assertEquals(Uri.fromFile(new File(EasyFile.fullFileName(app, "web/index.html"))).toString(),
                SplashUpgradeUtils.getInstance(app).getWebAppUrl());
    }
}
