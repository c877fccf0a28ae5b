package com.renvabex.topbike;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Plays the native game's part: once Robolectric has started the app from the manifest, runs the
 * calls of -Dcalls, separated by ';', and prints each with its return. A call is
 * "parseJNI op a b", "infoSet id s1 s2", "infoGet id", "write FILE TEXT" or "print FILE", the
 * files being in the app's files folder. The main looper runs between calls, as the game's frames
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        HandleParseTest.settle(1000);
        Context app = RuntimeEnvironment.getApplication();
        for (String call : System.getProperty("calls", "parseJNI 21 0 0; infoGet 1").split(";")) {
            String[] w = call.trim().split(" ", 4);
            Object ret;
            switch (w[0]) {
                case "parseJNI":
                    ret = HandleParse.parseJNI(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                    break;
                case "infoSet":
                    ret = HandleParse.infoSet(Integer.parseInt(w[1]), w[2], w[3]);
                    break;
                case "infoGet":
                    ret = HandleParse.infoGet(Integer.parseInt(w[1]));
                    break;
                case "write":
                    try (FileOutputStream out = app.openFileOutput(w[1], Context.MODE_PRIVATE)) {
                        out.write(call.trim().split(" ", 3)[2].getBytes());
                    }
                    ret = "written";
                    break;
                case "print":
                    try (FileInputStream in = app.openFileInput(w[1])) {
                        ret = new String(in.readAllBytes());
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown call: " + call);
            }
            HandleParseTest.settle(1000);
            System.out.println(call.trim() + " -> " + ret);
        }
    }
}
