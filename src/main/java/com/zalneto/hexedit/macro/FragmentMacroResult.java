/*
 * Shows macro output in a terminal view backed by a TerminalSession that is kept across rotation.
 * execute wires a local client and a new MacroInterpreter to that session on a worker thread,
 * starts the interpreter and then connects the session. stopExec asks the most recently created
 * interpreter to stop.
 */
package com.zalneto.hexedit.macro;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalneto.hexedit.hexviewer.HexValsEdit;
import com.zalneto.hexedit.terminal.TerminalLocalClient;
import com.zalneto.hexedit.terminal.TerminalSession;
import com.zalneto.hexedit.terminal.TerminalView;

public class FragmentMacroResult extends Fragment
{
    private TerminalSession tsession;

    private TerminalView tview;
    private MacroInterpreter interpreter;

    private ActionBar actionBar;

    private Context context;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        context = getActivity();

        // The session is created only once. With the instance retained, the same session and its
        // output are reused by each new view.
        if (tsession == null)
        {
            tsession = new TerminalSession();
        }

        tview = new TerminalView(context, tsession);


        // The listener is replaced each time the view is created, so onConnect resizes the current
        // view.
        tsession.setSessionListener(new TerminalSession.SessionListener()
        {
            @Override
            public void onConnect()
            {
                tview.updateWindowSize();
            }

            @Override
            public void onTitleChanged()
            {

            }

            @Override
            public void onDisconnect()
            {

            }
        });


        actionBar = ((Activity) context).getActionBar();

        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        return tview;
    }

    /**
     * Needs onCreateView to have run, since tview is cleared on the calling thread before the
     * worker starts.
     */
    public void execute(final String filename, final String path, final HexValsEdit vals)
    {
        tview.clear();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                TerminalLocalClient localClient = new TerminalLocalClient(tsession);
                tsession.setClient(localClient);

                // This is assigned on the worker thread, so a stopExec called right after execute
                // may still see the previous interpreter or null.
                interpreter = new MacroInterpreter(context, vals, filename, path);

                interpreter.setDisplay(localClient);

                // The interpreter is started before the session connects.
                interpreter.start();

                tsession.connect();
            }
        }).start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);


        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        // The home button acts as back, and the item still goes on to the super call.
        if (id == android.R.id.home)
        {
            ((Activity) context).onBackPressed();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    public void stopExec()
    {
        if(interpreter != null)
        {
            interpreter.stop_exec();
        }
    }

}
