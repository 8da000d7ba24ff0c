/*
 * The start: launches the app as Android would (the launcher activity from the manifest) under
 * Robolectric, which stands in for the device, prints the texts on the screen and saves a picture
 * of it to target/screen.png. Run by: mvn test -Dtest=Start
 */
package cat.urysoft.legacy.notify;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cat.urysoft.legacy.notify");
        Activity a = Robolectric.buildActivity(Main.class, launch).setup().get();
        View root = a.getWindow().getDecorView();
        System.out.println("Screen of " + launch.getComponent().getClassName() + ":");
        show(root);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    static void show(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println("  " + v.getClass().getSimpleName() + ": " + (t.getText().length() > 0 ? t.getText() : "(hint) " + t.getHint()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                show(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
