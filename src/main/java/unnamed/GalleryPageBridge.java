/*
 * Forwards the destroy, activity-result and key-down callbacks of a LaunchOnlyGalleryPage to the
 * helper held by BasePageBridge, and adds no logic of its own.
 */
package unnamed;

import android.content.Intent;
import android.view.KeyEvent;

import com.bailongma.photograph.LaunchOnlyGalleryPage;

public class GalleryPageBridge extends BasePageBridge<LaunchOnlyGalleryPage> {

    public GalleryPageBridge(LaunchOnlyGalleryPage page) {
        super(page);
    }

    @Override
    public void onDestroy() {
        helper.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        helper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The helper's return value decides whether the key event counts as consumed.
        return helper.onKeyDown(keyCode, event);
    }

}
