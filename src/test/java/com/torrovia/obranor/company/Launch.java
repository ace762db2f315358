package com.torrovia.obranor.company;

import static com.torrovia.obranor.company.TestSupport.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import backend.BackendServer;

import com.torrovia.obranor.company.utils.ObranorUrls;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the app as Android would, from StartActivity, with the backend
 * stand-in running, and reports what is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        File data = new File(System.getProperty("backend.data", "target/backend-data"));
        data.mkdirs();
        BackendServer backend = backend(data);
        try {
            Activity front = open(launch()).get();
            System.out.println("Activity in front: " + front.getClass().getName());
            System.out.println("Web view loaded:   " + loadedUrl);
            System.out.println("Package unpacked:  " + ObranorUrls.OBRANOR_APP_FILE_PATH);
            View window = front.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/front-window.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Front window:      " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }
}
