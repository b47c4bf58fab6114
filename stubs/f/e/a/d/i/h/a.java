/* Stand-in for the billing client library's logging and answer-reading helper, under the name the app calls. */
package f.e.a.d.i.h;

import android.os.Bundle;
import android.util.Log;

public final class a {
    private a() {
    }

    /** Logs at verbose level. */
    public static void e(String tag, String message) {
        Log.v(tag, message);
    }

    /** Logs a warning. */
    public static void f(String tag, String message) {
        Log.w(tag, message);
    }

    /** The response code of a service answer; 6 (error) when there is none. */
    public static int a(Bundle answer, String tag) {
        if (answer == null) {
            f(tag, "Unexpected null bundle received!");
            return 6;
        }
        Object code = answer.get("RESPONSE_CODE");
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof Long) {
            return (int) (long) (Long) code;
        }
        e(tag, "getResponseCodeFromBundle() got null response code, assuming OK");
        return code == null ? 0 : 6;
    }

    /** The debug message of a service answer. */
    public static String d(Bundle answer, String tag) {
        if (answer == null) {
            return "";
        }
        String message = answer.getString("DEBUG_MESSAGE");
        return message == null ? "" : message;
    }
}
