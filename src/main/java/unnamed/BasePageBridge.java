/*
 * Base for bridges that pass destroy, activity-result and key callbacks on to a page object fixed
 * at construction, with subclasses deciding how.
 */
package unnamed;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Hands a page's callbacks on to the page it keeps in helper.
 */
public abstract class BasePageBridge<T> {
    public final T helper;

    public BasePageBridge(T page) {
        this.helper = page;
    }

    public abstract void onDestroy();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);
}
