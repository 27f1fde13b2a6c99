/*
 * Full-screen activity that hosts the file manager fragment in a single frame. When a file is
 * picked, it launches HexActivity with an ACTION_VIEW intent on that file's Uri and closes itself.
 * The back key goes to the fragment first.
 */
package com.zalneto.hexedit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zalneto.hexedit.filemanager.FileFragmentTemplate;
import com.zalneto.hexedit.filemanager.FileFragmentToolbar;

import java.io.File;

/**
 * The file manager full screen. A tapped file is sent to HexActivity, which opens it in a new tab.
 */
public class FileActivity extends FragmentActivity
{
    private FileFragmentTemplate fileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate to apply to this activity.
        if (HexStaticVals.theme == 1) setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.content_frame);
        setContentView(frame);

        // After a recreation the fragment manager restores the fragment tagged "files", so it is
        // looked up first to avoid adding a second copy.
        fileFragment = (FileFragmentTemplate) getSupportFragmentManager().findFragmentByTag("files");
        if (fileFragment == null)
        {
            fileFragment = new FileFragmentToolbar();
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fileFragment, "files").commit();
        }
        // Set again on every creation because the listener refers to this activity instance.
        fileFragment.setOnFileChangeListener(new FileFragmentTemplate.onFileChangeListener()
        {
            public void onFileChange(String path)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)), FileActivity.this, HexActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Only when backButtonDevice returns false does the default back behaviour close the
        // screen.
        if (!fileFragment.backButtonDevice()) super.onBackPressed();
    }
}
