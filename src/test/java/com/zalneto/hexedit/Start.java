package com.zalneto.hexedit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does from the manifest's launcher entry (or with a VIEW intent for
 * -Dopen=PATH), runs its start-up and writes a picture of its window to target/start.png.
 * Run with: mvn -B test -Dtest=Start [-Dopen=PATH]
 */
@RunWith(RobolectricTestRunner.class)

public class Start
{
    private static boolean busy(HexActivity activity)
    {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof com.zalneto.hexedit.dialogs.DialogProgress)
                return true;
        return false;
    }

    @Test
    public void start() throws Exception
    {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String open = System.getProperty("open");
        if (open != null && !open.isEmpty())
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open)))
                    .setClassName(app, intent.getComponent().getClassName());
        HexActivity activity = Robolectric.buildActivity(HexActivity.class, intent).setup().get();
        // Start-up ends once the shell is there and its progress dialog is gone.
        for (int i = 0; i < 300 && (!Shell.shellGetted() || busy(activity)); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        try (FileOutputStream fos = new FileOutputStream(out))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Started " + activity.getComponentName().getClassName() + "; window written to " + out.getAbsolutePath());
    }
}
