/*
 * Releases its resources, given a Context.
 */
package unnamed;

import android.content.Context;

public interface AudioTracker {
    void release(Context context);
}
