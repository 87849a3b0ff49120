/*
 * Supplies the ShareDelegate that a given activity hands its work to.
 */
package unnamed;

import android.app.Activity;

public interface ShareDelegateFactory {
    ShareDelegate create(Activity activity);
}
