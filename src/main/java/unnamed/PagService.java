/*
 * Declares PAG renderer operations that are keyed by view: loading from a path or from bytes at a
 * frame, downloading with a callback, finding a cached file, setting listener, loop count, scale
 * and start frame, and finally releaseView.
 */
package unnamed;

import android.view.View;

import java.io.File;

/**
 * The PAG renderer behind Ajx3Pag's child view.
 */
public interface PagService {
    boolean loadFile(View view, String path, int frame);

    boolean loadBytes(View view, byte[] bytes, int frame);

    void downloadFile(String url, String destPath, DownloadCallback callback);

    /** A cached file in the given folder, or null. */
    File findCached(String dirPath);

    void setAnimationListener(View view, AnimationListener listener);

    void setLoopCount(View view, int count);

    void setRenderScale(View view, float scale);

    void setStartFrame(View view, int frame);

    void setDataPath(View view, String path, int frame);

    void releaseView(View view);
}
