/*
 * Acts as a scriptable console: each call is split into words, dispatched to HandleParse or to
 * HandleParseTest's file helpers, and followed by a one-second settle so asynchronous results land
 * before the next call.
 */
package com.renvabex.topbike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // Lets the app's start finish its work first.
        HandleParseTest.settle(1000);
        for (String call : System.getProperty("calls", "parseJNI 21 0 0; infoGet 1").split(";")) {
            // Limit 4 keeps infoSet's last string whole; an empty entry, such as from ';;', falls
            // to the unknown-call error.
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
                    // Split again with limit 3 so TEXT keeps every word after FILE.
                    HandleParseTest.writeFile(w[1], call.trim().split(" ", 3)[2]);
                    ret = "written";
                    break;
                case "print":
                    ret = HandleParseTest.readFile(w[1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown call: " + call);
            }
            // ret is read before this settle, so polled ops print what they held at call time.
            HandleParseTest.settle(1000);
            System.out.println(call.trim() + " -> " + ret);
        }
    }
}
