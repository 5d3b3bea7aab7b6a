/*
 * Stand-in for the device's launcher: starts the app the way Android does, under Robolectric.
 * It starts the API stand-in, points the SDK at it through the option BC_OPTION_API_BASE_URL,
 * launches StartActivity with the launcher intent, then logs in on the login screen as a person
 * would (credentials from -Dreveal.user and -Dreveal.password, by default the seed's), with the
 * seed's two beacons advertising through the beacon stand-in, Door nearer than Counter. It prints
 * the text of each screen it passes and writes a PNG of each under target/screens.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.valtenor.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtenor.bcreveal.LoginActivity;
import com.valtenor.bcreveal.MainActivity;
import com.valtenor.bcreveal.R;
import com.valtenor.bcreveal.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private static final long WAIT = 20000;

    private int screen;

    @Test
    public void run() throws Exception {
        String user = System.getProperty("reveal.user", "demo");
        String password = System.getProperty("reveal.password", "demo-password");
        ApiStandIn api = new ApiStandIn("stubs/api-seed.json");
        api.start();
        api.pointSdkHere();
        AndroidHost host = new AndroidHost();
        BeaconStandIn beacons = new BeaconStandIn();
        UUID region = UUID.fromString("61687109-905F-4436-91F8-E602F514C96D");
        beacons.add(new BeaconStandIn.Beacon("00:11:22:33:44:01", "Door", region, 1, 1, -50));
        beacons.add(new BeaconStandIn.Beacon("00:11:22:33:44:02", "Counter", region, 1, 2, -80));
        beacons.start();
        try {
            show(host.launch(StartActivity.class));
            LoginActivity login = host.waitForActivity(LoginActivity.class, WAIT);
            ((TextView) login.findViewById(R.id.text_username)).setText(user);
            ((TextView) login.findViewById(R.id.text_password)).setText(password);
            show(login);
            login.findViewById(R.id.button_login).performClick();
            host.waitFor(() -> host.current() instanceof MainActivity
                    || (host.current() instanceof LoginActivity && host.current() != login), WAIT);
            host.waitFor(() -> false, 10000);
            show(host.current());
            if (host.current() instanceof LoginActivity) {
                System.out.println("Login failed: " + ShadowToast.getTextOfLatestToast());
            }
        } finally {
            beacons.stop();
            host.shutDown();
            api.stop();
        }
    }

    private void show(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++screen, activity.getClass().getSimpleName()));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + "), picture: " + png.getPath());
        System.out.print(text);
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown.length() == 0) {
                shown = ((TextView) view).getHint();
            }
            if (shown != null && shown.length() > 0) {
                text.append("   ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
