package com.zalneto.hexedit.macro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalneto.hexedit.hexviewer.HexValsEdit;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;

/**
 * Runs one JavaScript file on Rhino, in interpreted mode. Every .js file of classes_dir is
 * evaluated first (in name order) into the same scope, which also holds `vals` (the open tab)
 * and `print(...)`. Errors are printed to the display. After the run the tab is told to redraw;
 * with no display set, what the run printed is then shown in a Toast.
 */
public class MacroInterpreter extends MacroInterpreterTemplate
{
    private final Context context;
    private final HexValsEdit vals;
    private final String filename;
    private final String classes_dir;

    public MacroInterpreter(Context context, HexValsEdit vals, String filename, String classes_dir)
    {
        this.context = context;
        this.vals = vals;
        this.filename = filename;
        this.classes_dir = classes_dir;
    }

    /**
     * Thrown from the instruction observer once stop_exec() was called. It is a java.lang.Error,
     * so a script's try/catch does not catch it.
     */
    private static class StopError extends Error
    {
    }

    @Override
    protected void exec()
    {
        ContextFactory factory = new ContextFactory()
        {
            @Override
            protected void observeInstructionCount(org.mozilla.javascript.Context cx, int count)
            {
                if (stopped)
                    throw new StopError();
            }
        };
        org.mozilla.javascript.Context cx = factory.enterContext();
        try
        {
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(1000);
            Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "vals", org.mozilla.javascript.Context.javaToJS(vals, scope));
            ScriptableObject.putProperty(scope, "print", new BaseFunction()
            {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
                {
                    StringBuilder line = new StringBuilder();
                    for (int i = 0; i < args.length; i++)
                        line.append(i == 0 ? "" : " ").append(org.mozilla.javascript.Context.toString(args[i]));
                    MacroInterpreter.this.print(line + "\n");
                    return org.mozilla.javascript.Context.getUndefinedValue();
                }
            });

            String[] classes = new File(classes_dir).list();
            if (classes == null)
                classes = new String[0];
            Arrays.sort(classes);
            for (String name : classes)
            {
                if (name.endsWith(".js"))
                    eval(cx, scope, classes_dir + "/" + name);
            }
            eval(cx, scope, filename);
        } catch (StopError e)
        {
            print("Stopped\n");
        } catch (EcmaError | JavaScriptException e)
        {
            // The message names the error already, e.g. "ReferenceError: ... (file#line)".
            print(e.getMessage() + "\n");
        } catch (RhinoException e)
        {
            print("Error: " + e.getMessage() + "\n");
        } catch (Throwable e)
        {
            print("Error: " + e + "\n");
        } finally
        {
            org.mozilla.javascript.Context.exit();
        }

        if (vals != null && vals.updListener != null)
            vals.updListener.onUpdate();

        final String text = undisplayed.toString().trim();
        if (context != null && !text.isEmpty())
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void eval(org.mozilla.javascript.Context cx, Scriptable scope, String path) throws Exception
    {
        Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
        try
        {
            cx.evaluateReader(scope, reader, new File(path).getName(), 1, null);
        } finally
        {
            reader.close();
        }
    }
}
