package welratec;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import org.junit.Test;
import welratec.btrackparent.ActivationActivity;

/**
 * Job 1, and the README's start command: SplashActivity launched as the launcher does, on a fresh
 * install, routes to the activation screen, whose picture goes to target/screenshots/start.png
 * and whose texts are printed.
 */
public class LaunchTest extends AppTest {

    @Test
    public void freshInstallOpensActivation() throws IOException {
        launch();
        ActivationActivity activation = follow(ActivationActivity.class);
        List<String> texts = texts(activation.getWindow().getDecorView());
        screenshot(activation, new File("target/screenshots/start.png"));
        System.out.println("Screen texts: " + texts);
        assertTrue(activation.findViewById(welratec.btrackparent.R.id.edtServerName).isShown());
    }

    static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
