// Stand-in for the PAG renderer's view (libpag is served only as an Android AAR with native code).
// It draws nothing: a played animation runs for DURATION_MS on the main looper, then repeats when
// its repeat count is -1 and otherwise ends, telling its listener.
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class PagView extends View {
    public static final long DURATION_MS = 1000;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public byte[] composition;
    public String dataPath;
    public int repeatCount = 1;
    public float scale = 1f;
    public int startFrame;
    public AnimationListener listener;
    public boolean playing;

    private final Runnable frameEnd = () -> {
        if (repeatCount == -1) {
            if (listener != null) listener.onAnimationRepeat();
            handler.postDelayed(this.frameEnd, DURATION_MS);
            return;
        }
        playing = false;
        if (listener != null) listener.onAnimationEnd();
    };

    public PagView(Context context) {
        super(context);
    }

    public void play() {
        if (composition == null || playing) return;
        playing = true;
        if (listener != null) listener.onAnimationStart();
        handler.postDelayed(frameEnd, DURATION_MS);
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(frameEnd);
    }

    public void stop() {
        pause();
        if (listener != null) listener.onAnimationCancel();
    }

    public boolean isPlaying() {
        return playing;
    }
}
