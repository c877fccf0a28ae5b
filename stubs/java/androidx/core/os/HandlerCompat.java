/*
 * Stand-in for androidx.core's HandlerCompat, which Maven Central does not serve: only the member
 * that HandleParse calls, handing on to the platform's Handler.createAsync.
 */
package androidx.core.os;

import android.os.Handler;
import android.os.Looper;

public final class HandlerCompat {

    private HandlerCompat() {
    }

    public static Handler createAsync(Looper looper) {
        // Unlike androidx, which falls back on API levels below 28, this stub always calls
        // Handler.createAsync, present only from API 28.
        return Handler.createAsync(looper);
    }
}
