package com.zalneto.hexedit.dialogs;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.LinkedList;

/**
 * Base activity that shows blocking progress dialogs by id. Requests made while the activity is
 * paused wait in the exec queue and run on the next resume.
 */
public abstract class TemplateProgressActivity extends FragmentActivity
{
    private boolean paused = true;

    public abstract Context getActualContext();

    public abstract void initExecDequ();

    public abstract LinkedList<Runnable> getExecDequ();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getExecDequ() == null)
            initExecDequ();
    }

    public boolean isPaused()
    {
        return paused;
    }

    @Override
    protected void onPause()
    {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        paused = false;
        // A copy is run, so a request that queues itself again waits for the next resume.
        LinkedList<Runnable> queue = new LinkedList<>(getExecDequ());
        getExecDequ().clear();
        for (Runnable r : queue)
            r.run();
    }

    /**
     * While the activity is paused the request waits in the exec queue.
     */
    private static boolean queued(TemplateProgressActivity activity, Runnable request)
    {
        if (!activity.isPaused())
            return false;
        activity.getExecDequ().add(request);
        return true;
    }

    private static String tag(int id)
    {
        return "progress_" + id;
    }

    public void showProgressBlk(final int id, Context context, final String msg)
    {
        final TemplateProgressActivity activity = (TemplateProgressActivity) context;
        if (queued(activity, new Runnable()
        {
            public void run()
            {
                showProgressBlk(id, activity.getActualContext(), msg);
            }
        }))
            return;
        if (activity.getSupportFragmentManager().findFragmentByTag(tag(id)) == null)
            DialogProgress.getInstance(msg).showNow(activity.getSupportFragmentManager(), tag(id));
    }

    public void hideProgressBlk(Context context, final int id)
    {
        final TemplateProgressActivity activity = (TemplateProgressActivity) context;
        if (queued(activity, new Runnable()
        {
            public void run()
            {
                hideProgressBlk(activity.getActualContext(), id);
            }
        }))
            return;
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag(id));
        if (dialog != null)
            ((DialogProgress) dialog).dismissAllowingStateLoss();
    }
}
