package com.zalneto.hexedit.macro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalneto.hexedit.hexviewer.HexVals;
import com.zalneto.hexedit.hexviewer.HexValsEdit;
import com.zalneto.hexedit.terminal.TerminalLocalClient;
import com.zalneto.hexedit.terminal.TerminalSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MacroInterpreterTest
{
    private final StringBuffer out = new StringBuffer();
    private int done = 0, redrawn = 0;

    static File write(File f, String text) throws Exception
    {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** Runs script with classes_dir on vals, stopping it after a moment if asked; waits for onExec. */
    private String run(File classes, HexValsEdit vals, String script, boolean stop) throws Exception
    {
        File f = write(new File(classes.getParentFile(), "s.js"), script);
        MacroInterpreter in = new MacroInterpreter(RuntimeEnvironment.getApplication(), vals, f.getPath(), classes.getPath());
        in.setDisplay(new TerminalLocalClient(new TerminalSession())
        {
            public void write(String text) { out.append(text); }
        });
        in.setInterpreterListener(new MacroInterpreterTemplate.InterpreterListener()
        {
            public void onExec() { done++; }
        });
        in.start();
        if (stop)
        {
            Thread.sleep(100);
            in.stop_exec();
        }
        in.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, done);
        return out.toString();
    }

    @Test
    public void classesLoadFirstInNameOrderThenPrintReachesDisplay() throws Exception
    {
        File classes = Files.createTempDirectory("m").resolve("classes").toFile();
        write(new File(classes, "b.js"), "order.push('b'); function twice(x) { return 2 * x; }");
        write(new File(classes, "a.js"), "var order = ['a'];");
        write(new File(classes, "c.txt"), "order.push('txt');");
        assertEquals("a,b 42\n", run(classes, null, "print(order.join(), twice(21));", false));
    }

    @Test
    public void errorIsPrintedAndRunStillEndsWithRedraw() throws Exception
    {
        File dir = Files.createTempDirectory("m").toFile();
        HexValsEdit vals = new HexValsEdit(write(new File(dir, "f.bin"), "ab").getPath());
        vals.setOnUpdateListener(new HexVals.OnUpdateListener()
        {
            public void onUpdate() { redrawn++; }
            public void onInitFailed(String message, int ID) {}
            public void onOpen(Object ob, boolean extended) {}
            public void onSelect(long start, long stop) {}
        });
        String text = run(new File(dir, "classes"), vals, "print(vals.FILE_SIZE);\nnosuch();", false);
        assertTrue(text, text.matches("2\nError: .*nosuch.*s\\.js#2.*\n"));
        assertEquals(1, redrawn);
    }

    @Test
    public void stopExecEndsEvenALoopThatCatchesErrors() throws Exception
    {
        File dir = Files.createTempDirectory("m").toFile();
        String text = run(new File(dir, "classes"), null, "while (true) { try { for (;;) {} } catch (e) {} }", true);
        assertEquals("Stopped\n", text);
    }
}
