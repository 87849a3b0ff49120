/*
 * Converts dp to pixels by screen density: 4 dp at density 3 gives 12.
 */
package unnamed;

import android.content.Context;

public final class RouteWidthUtils {
    public static float dpToPx(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
