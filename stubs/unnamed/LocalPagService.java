// Stand-in for the PAG renderer behind PagService (libpag is served only as an Android AAR with
// native code). It loads PAG files and bytes (data that starts with the PAG signature), downloads
// over HTTP to the path it is given, finds cached files, and drives PagView.
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LocalPagService implements PagService {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean loadFile(View view, String path, int frame) {
        try {
            return loadBytes(view, Files.readAllBytes(new File(path).toPath()), frame);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean loadBytes(View view, byte[] bytes, int frame) {
        if (bytes.length < 3 || bytes[0] != 'P' || bytes[1] != 'A' || bytes[2] != 'G') {
            return false;
        }
        ((PagView) view).composition = bytes;
        ((PagView) view).startFrame = frame;
        return true;
    }

    @Override
    public void downloadFile(String url, String destPath, DownloadCallback callback) {
        TaskExecutor.getInstance().execute(() -> {
            boolean ok;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                if (ok) {
                    File dest = new File(destPath);
                    dest.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream()) {
                        Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                connection.disconnect();
            } catch (IOException e) {
                ok = false;
            }
            boolean finished = ok;
            mainHandler.post(() -> {
                if (finished) callback.onFinish();
                else callback.onError();
            });
        });
    }

    @Override
    public File findCached(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile() && file.length() > 0) return file;
        }
        return null;
    }

    @Override
    public void setAnimationListener(View view, AnimationListener listener) {
        ((PagView) view).listener = listener;
    }

    @Override
    public void setLoopCount(View view, int count) {
        ((PagView) view).repeatCount = count;
    }

    @Override
    public void setRenderScale(View view, float scale) {
        ((PagView) view).scale = scale;
    }

    @Override
    public void setStartFrame(View view, int frame) {
        ((PagView) view).startFrame = frame;
    }

    @Override
    public void setDataPath(View view, String path, int frame) {
        ((PagView) view).dataPath = path;
    }

    @Override
    public void releaseView(View view) {
        PagView pagView = (PagView) view;
        pagView.pause();
        pagView.composition = null;
        pagView.listener = null;
    }
}
