/*
 * Tracks a SurfaceView's size through SurfaceHolder callbacks. The constructor registers this
 * object with the holder, so sizes arrive as the view lays out, and they reset to zero when the
 * surface is destroyed. That makes isReady false until the next surfaceChanged.
 */
package unnamed;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera preview's surface, over a SurfaceView. It is ready once the surface has a size, and
 * tells its callback each time the size changes.
 */
public class PreviewSurface implements SurfaceHolder.Callback {

    public interface Callback {
        void onSurfaceChanged();
    }

    public final SurfaceView surfaceView;
    /**
     * Set after construction, so a size change before setCallback only updates width and height,
     * and no one is told.
     */
    public Callback callback;
    public int width;
    public int height;

    public PreviewSurface(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        surfaceView.getHolder().addCallback(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Class<?> getOutputClass() {
        return SurfaceHolder.class;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    public boolean isReady() {
        return width != 0 && height != 0;
    }

    /** Width over height, or 0 before the surface has a size. */
    public float getRatio() {
        // For 1920 by 1080 this gives about 1.778; the 1.F forces float division, since int
        // division would give 1.
        return isReady() ? width * 1.F / height : 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
        if (callback != null) {
            callback.onSurfaceChanged();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Zeroing makes isReady false and getRatio 0; the callback isn't told of this.
        width = 0;
        height = 0;
    }
}
