/*
 * Shows text as a short Toast on the application context. It also fans each cloud message out to
 * the registered listeners, in the order they were added.
 */
package unnamed;

import android.widget.Toast;

import com.bailongma.global.AMapAppGlobal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The message service the start registers: shows a message as a Toast, and hands each cloud message
 * that arrives to its listeners.
 */
public class MessageService {
    /**
     * A copy-on-write list lets a listener remove itself or others during onCloudMessage without
     * breaking the loop. Each pass sees the list as it stood when the pass began.
     */
    public final List<CloudMessageListener> listeners = new CopyOnWriteArrayList<>();

    public void showMessage(String message) {
        Toast.makeText(AMapAppGlobal.getApplication(), message, Toast.LENGTH_SHORT).show();
    }

    public void addMessageListener(CloudMessageListener listener) {
        // The check uses equals, so a listener added twice still gets each message only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(CloudMessageListener listener) {
        listeners.remove(listener);
    }

    public void onCloudMessage(String data) {
        for (CloudMessageListener listener : listeners) {
            listener.onMessage(data);
        }
    }
}
