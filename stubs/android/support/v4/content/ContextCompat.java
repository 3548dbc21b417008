// Stand-in for the Android support library's ContextCompat, which no registry here serves: only
// getColor, handed on to the context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
