/*
 * Wraps the legacy android.hardware.Camera API. start() finds the camera whose facing matches
 * cameraFacing, opens it, binds the preview surface and starts a buffered preview. Each frame
 * posts a message to a private HandlerThread, which passes the one reusable callbackBuffer to
 * listener.onFrame and then queues it back to the camera. configureParameters picks the preview
 * and picture sizes whose ratio best matches the surface, then sets rotation, focus and flash,
 * stopping and restarting the preview around the change. Fields such as flashMode and
 * continuousFocus keep requested values while the camera is closed, and openCamera applies them.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.collection.SparseArrayCompat;

import com.autonavi.minimap.common.R;
import com.bailongma.ajx3.ocr.cameraview.AspectRatio;
import com.bailongma.global.AMapAppGlobal;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraController {

    // 处理预览帧的线程Handler
    public Handler processHandler;

    /**
     * Null until openCamera falls back to AspectRatios.DEFAULT; setAspectRatio treats null as not
     * yet configured.
     */
    public AspectRatio aspectRatio;

    public boolean continuousFocus;

    /**
     * Set by start and cleared by stop. setPreviewSurface and configureParameters read it to
     * decide whether to stop and restart the preview around their changes.
     */
    public boolean previewing;

    public int displayRotation;

    /**
     * An index into flashModeNames, where 0 is off.
     */
    public int flashMode;

    /**
     * Maps the int flash constants to the strings that Camera.Parameters takes; indexes outside
     * 0..4 map to null.
     */
    public static final SparseArrayCompat<String> flashModeNames = new SparseArrayCompat<>();

    static {
        flashModeNames.put(0, "off");
        flashModeNames.put(1, "on");
        flashModeNames.put(2, "torch");
        flashModeNames.put(3, "auto");
        flashModeNames.put(4, "red-eye");
    }

    /**
     * Allows only one takePicture in flight. captureStill sets it; the picture callback, a failed
     * takePicture call and releasing the camera clear it.
     */
    public final AtomicBoolean capturing = new AtomicBoolean(false);

    /**
     * findCameraId fills this for each index it scans, so after a match it describes the chosen
     * camera; computeRotation and computeDisplayRotation read its orientation and facing.
     */
    public final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    /**
     * Holds the supported preview sizes that openCamera gathers; setAspectRatio checks a requested
     * ratio against them.
     */
    public final SettingsHolder pendingState = new SettingsHolder();

    public Camera camera;

    public Camera.Parameters cameraParameters;

    public CameraCallback listener;

    /**
     * The single frame buffer, sized by allocateBuffer for the current preview size.
     */
    public byte[] callbackBuffer;

    /**
     * -1 when no camera matched, which makes openCamera return without opening.
     */
    public int cameraId;

    /**
     * -1 matches no CameraInfo.facing value (0 back, 1 front), so start opens nothing until a
     * facing is set.
     */
    public int cameraFacing = -1;

    public PreviewSurface previewSurface;

    public boolean previewFailed = false;

    public CameraController(CameraCallback listener, PreviewSurface previewSurface) {
        this.listener = listener;
        this.previewSurface = previewSurface;
        // The surface ratio may have changed, so the display is rebound and sizes are chosen
        // again.
        previewSurface.setCallback(new PreviewSurface.Callback() {
            @Override
            public void onSurfaceChanged() {
                if (camera != null) {
                    setPreviewSurface();
                    configureParameters();
                }
            }
        });
    }

    public final synchronized void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
            // A picture still pending will never arrive.
            capturing.set(false);
            listener.onCameraClosed(this);
        }
    }

    /**
     * Needs openCamera to have succeeded, because both the buffer size and the preview rely on
     * cameraParameters and camera.
     */
    public final void startPreview() {
        previewFailed = false;
        if (cameraParameters == null || camera == null) {
            previewFailed = true;
            return;
        }

        if (processHandler != null) {
            // Ends the previous frame thread; messages still queued on it are dropped.
            processHandler.getLooper().quit();
        }
        HandlerThread processThread = new HandlerThread("processThread");
        processThread.start();
        processHandler = new Handler(processThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The message carries no data; the handler reads the shared callbackBuffer field
                // instead.
                if (callbackBuffer != null && listener != null) {
                    listener.onFrame(CameraController.this, callbackBuffer);
                    // Under the lock releaseCamera takes, so the camera can't be released between
                    // the check and the call.
                    synchronized (CameraController.this) {
                        if (camera != null) {
                            camera.addCallbackBuffer(callbackBuffer);
                        }
                    }
                }
            }
        };

        // Uses the preview size that configureParameters last set, so a restart after a size
        // change gets a matching buffer.
        callbackBuffer = allocateBuffer(cameraParameters.getPreviewSize());
        camera.addCallbackBuffer(callbackBuffer);
        // With a callback buffer, the camera delivers a frame only while the buffer is queued. The
        // buffer is re-added only after onFrame returns, so frames that arrive during processing
        // are skipped.
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                processHandler.sendEmptyMessage(1);
            }
        });

        try {
            camera.startPreview();
        } catch (Exception e) {
            // A failure is only recorded; start reports it through its return value.
            previewFailed = true;
        }
    }

    /**
     * The first camera whose facing matches wins. With no match or an exception, cameraId ends at
     * -1.
     */
    public final void findCameraId() {
        try {
            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == cameraFacing) {
                    cameraId = i;
                    return;
                }
            }
        } catch (Exception e) {
            StatsReporter.logError("sdk", "camera_open_exception", e.getMessage());
        }

        cameraId = -1;
    }

    @SuppressLint("NewApi")
    public final void setPreviewSurface() {
        try {
            // Only SurfaceHolder outputs are bound here; any other output class is left alone.
            Class<?> surfaceClass = previewSurface.getOutputClass();
            if (surfaceClass == SurfaceHolder.class) {
                if (camera != null) {
                    boolean previewing = this.previewing;
                    // The display is changed with the preview stopped. The restart goes through
                    // startPreview, which creates a new buffer and frame thread.
                    if (previewing) {
                        camera.stopPreview();
                    }
                    camera.setPreviewDisplay(previewSurface.getSurfaceHolder());
                    if (previewing) {
                        startPreview();
                    }
                }
            }
        } catch (IOException e) {
            ErrorLogger.logException(e);
        }
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    /**
     * If the camera is closed, the new facing is only stored and the next start uses it.
     */
    public void setCameraFacing(int facing) {
        if (cameraFacing == facing) {
            return;
        }
        cameraFacing = facing;
        if (isOpen()) {
            stop();
            start();
        }
    }

    public void stop() {
        // The frame thread is stopped before release, so no frame work runs against a camera that
        // is being closed.
        if (processHandler != null) {
            processHandler.getLooper().quit();
        }
        if (camera != null) {
            camera.stopPreview();
        }

        previewing = false;
        releaseCamera();
    }

    /**
     * 打开摄像头并开始预览
     *
     * @return 预览是否成功启动
     */
    public boolean start() {
        // findCameraId must run first so that openCamera has an id. If opening fails, camera stays
        // null and startPreview sets previewFailed, so this returns false, although previewing is
        // still set to true.
        findCameraId();
        openCamera();

        if (previewSurface.isReady()) {
            setPreviewSurface();
        }

        previewing = true;
        startPreview();
        return !previewFailed;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void takePicture() {
        if (!isOpen()) {
            return;
        }
        try {
            // In continuous focus mode, that mode is cancelled and one autofocus pass runs first;
            // the capture happens in its callback whether focus succeeded or not.
            if (isContinuousFocusActive()) {
                camera.cancelAutoFocus();
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera _camera) {
                        captureStill();
                    }
                });
            } else {
                captureStill();
            }
        } catch (final RuntimeException outerExc) {
            try {
                captureStill();
            } catch (final RuntimeException innerExc) {
                Map<String, String> logMap = new HashMap<>();
                logMap.put("action", "takePicture");
                logMap.put("msg", Log.getStackTraceString(innerExc));
                StatsReporter.logEvent("native", "exception", logMap);
            }
        }
    }

    /**
     * Needs cameraParameters and an open camera. Preview and picture sizes are each chosen by the
     * smallest ratio distance to the surface ratio, with ties going to the wider size.
     */
    public final void configureParameters() {
        final float targetRatio = previewSurface.getRatio();

        //按ratio的误差小，再按分辨率从高到低，找出
        final List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
        // The widest size is kept as a fallback in case no ratio match is set.
        Camera.Size highestPreviewSize = sizes.get(0);
        Camera.Size mapPreviewSize = null;
        float mapValue = -1.F;
        int mapWidth = 0;
        // 90 and 270 count as landscape; other rotations compare height/width. Example: portrait
        // target 0.5625 and size 1920x1080 give 1080/1920 = 0.5625, a distance of 0.
        boolean isHorizontalScreen = isSidewaysRotation(displayRotation);
        for (Camera.Size size : sizes) {
            final float surRatio = isHorizontalScreen ? size.width * 1.F / size.height : size.height * 1.F / size.width;
            final float r = Math.abs(surRatio - targetRatio);
            //保证结果稳定
            if (mapValue < 0 || r < mapValue || (Math.abs(r - mapValue) < 1e-6F && size.width > mapWidth)) {
                mapValue = r;
                mapPreviewSize = size;
                mapWidth = size.width;
            }
            if (size.width > highestPreviewSize.width) {
                highestPreviewSize = size;
            }
        }

        final List<Camera.Size> picSizes = cameraParameters.getSupportedPictureSizes();
        Camera.Size mapPicSize = null;
        Camera.Size highestPicSize = picSizes.get(0);
        mapValue = -1.F;
        int mapPicWidth = 0;
        for (Camera.Size size : picSizes) {
            final float surRatio = isHorizontalScreen ? size.width * 1.F / size.height : size.height * 1.F / size.width;
            final float r = Math.abs(surRatio - targetRatio);
            //保证结果稳定
            if (mapValue < 0 || r < mapValue || (Math.abs(r - mapValue) < 1e-6F && size.width > mapPicWidth)) {
                mapValue = r;
                mapPicSize = size;
                mapPicWidth = size.width;
            }

            if (size.width > highestPicSize.width)
                highestPicSize = size;
        }

        //注意顺序
        if (previewing) {
            camera.stopPreview();
        }
        mapPreviewSize = mapPreviewSize == null ? highestPreviewSize : mapPreviewSize;
        cameraParameters.setPreviewSize(mapPreviewSize.width, mapPreviewSize.height);
        mapPicSize = mapPicSize == null ? highestPicSize : mapPicSize;
        cameraParameters.setPictureSize(mapPicSize.width, mapPicSize.height);
        // This is the rotation applied to captured pictures, the same value getPictureRotation
        // returns.
        cameraParameters.setRotation(computeRotation(displayRotation));

        // These only write into cameraParameters; the single applyParameters call below sends all
        // of the changes.
        applyFocusMode(continuousFocus);
        applyFlashMode(flashMode);

        applyParameters(cameraParameters);
        if (previewing) {
            // startPreview allocates a new buffer that fits the new preview size.
            startPreview();
        }

    }

    public final void captureStill() {
        // getAndSet makes the check and the claim one atomic step, so only one caller reaches
        // takePicture.
        if (!capturing.getAndSet(true)) {
            try {
                // Only the fourth callback is given, so data arrives as the JPEG image.
                camera.takePicture(null, null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // Cleared before the listener runs, so the listener may start another
                        // capture.
                        capturing.set(false);
                        listener.onPictureTaken(CameraController.this, data);
                        try {
                            camera.cancelAutoFocus();
                        } catch (RuntimeException e) {
                            ErrorLogger.logException(e);
                        }
                        // The preview stops after takePicture in this API, so it is restarted
                        // here.
                        startPreview();
                    }
                });
            } catch (RuntimeException e) {
                // No callback will come, so the next capture is let through.
                capturing.set(false);
                throw e;
            }
        }
    }

    /**
     * Sizes an NV21 frame at 12 bits per pixel plus one byte; for example 1920x1080 gives
     * ceil(1920*1080*12/8) + 1 = 3110401 bytes.
     */
    public final byte[] allocateBuffer(Camera.Size size) {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);

        int bufferSize = (int) Math.ceil(size.width * size.height * bitsPerPixel / 8.0) + 1;

        byte[] buffer = new byte[bufferSize];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        if (!byteBuffer.hasArray() || byteBuffer.array() != buffer) {
            throw new IllegalStateException("Failed to create valid buffer for camera.");
        }

        return buffer;
    }

    public boolean isOpen() {
        return camera != null;
    }

    /**
     * @param active true 尝试申请continuous autofocus
     */
    public void setContinuousFocus(boolean active) {
        // An unchanged request does nothing. A changed request is always recorded by
        // applyFocusMode, even while the camera is closed.
        if (continuousFocus == active) {
            return;
        }
        if (applyFocusMode(active)) {
            applyParameters(cameraParameters);
        }
    }

    public PreviewSize getPreviewSize() {
        if (cameraParameters == null) {
            return null;
        }
        Camera.Size size = cameraParameters.getPreviewSize();
        if (size != null) {
            return new PreviewSize(size.width, size.height);
        }
        return null;
    }

    /**
     * 辅助方法，对应setContinuousFocus
     *
     * @param active true 尝试申请continuous autofocus
     */
    public final boolean applyFocusMode(boolean active) {
        continuousFocus = active;
        if (isOpen()) {
            final List<String> modes = cameraParameters.getSupportedFocusModes();
            if (modes == null || modes.isEmpty()) {
                return false;
            }
            if (active && modes.contains("continuous-picture")) {
                cameraParameters.setFocusMode("continuous-picture");
                return true;
            }
            if (modes.contains("fixed")) {
                cameraParameters.setFocusMode("fixed");
            } else if (modes.contains("auto")) {
                cameraParameters.setFocusMode("auto");
            } else {
                cameraParameters.setFocusMode(modes.get(0));
            }
            return true;
        }
        return false;
    }

    public final void applyDisplayOrientation() {
        int rotation = computeDisplayRotation(displayRotation);
        // A failure is logged with the angle and does not propagate, so openCamera goes on to
        // notify the listener.
        try {
            camera.setDisplayOrientation(rotation);
        } catch (Throwable t) {
            Map<String, String> logMap = new HashMap<>();
            logMap.put("degrees", "" + rotation);
            logMap.put("msg", t.getMessage());
            StatsReporter.logEvent("sdk", "camera_open_exception", logMap);
        }
    }

    public final void openCamera() {
        if (camera != null) {
            releaseCamera();
        }

        // Nothing is opened unless findCameraId found a match.
        if (cameraId < 0) return;

        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            StatsReporter.logError("sdk", "camera_open_exception", e.getMessage());
            // Shows a message asking the user to check whether the app has camera permission.
            ServiceLocator.getService(MessageService.class).showMessage("请检查" + AMapAppGlobal.getApplication().getResources().getString(R.string.app_name) + "是否有摄像头权限");
            return;
        }
        cameraParameters = camera.getParameters();
        // A ratio set before the camera opened is kept.
        aspectRatio = null != aspectRatio ? aspectRatio : AspectRatios.DEFAULT;
        // Supported preview sizes
        pendingState.sizes.clear();
        for (Camera.Size size : cameraParameters.getSupportedPreviewSizes()) {
            pendingState.add(new PreviewSize(size.width, size.height));
        }
        // Sizes and orientation are settled before onCameraOpened, so the listener sees the final
        // configuration.
        configureParameters();

        applyDisplayOrientation();

        listener.onCameraOpened(this);
    }

    /**
     * An orientation of -1 counts as 0. Back camera with orientation 90: display 0 gives 90, and
     * display 90 gives (90+90+180) % 360 = 0. Front camera with orientation 270 and display 90
     * gives 0.
     */
    public final int computeRotation(int displayRotation) {
        int cameraRotation = cameraInfo.orientation == -1 ? 0 : cameraInfo.orientation;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (cameraRotation + displayRotation) % 360;
        }
        return (cameraRotation + displayRotation + (isSidewaysRotation(displayRotation) ? 180 : 0)) % 360;
    }

    public boolean setAspectRatio(AspectRatio aspectRatio) {
        // Before the camera has opened, any ratio is stored without validation and true is
        // returned.
        if (this.aspectRatio == null || !isOpen()) {
            // Handle this later when camera is opened
            this.aspectRatio = aspectRatio;
            return true;
        } else if (!this.aspectRatio.equals(aspectRatio)) {
            // A ratio with no gathered sizes is rejected with an exception rather than a false
            // return.
            if (pendingState.getSizes(aspectRatio) == null) { // Not supported
                throw new UnsupportedOperationException(aspectRatio + " is not supported");
            } else {
                this.aspectRatio = aspectRatio;
                configureParameters();
                return true;
            }
        }
        return false;
    }

    public final int computeDisplayRotation(int displayRotation) {
        int cameraRotation;

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: orientation 270, display 0 gives (360 - 270) % 360 = 90. Back
            // example: orientation 90, display 90 gives (90 - 90 + 360) % 360 = 0.
            cameraRotation = (360 - (cameraInfo.orientation + displayRotation) % 360) % 360;
        } else {
            cameraRotation = (cameraInfo.orientation - displayRotation + 360) % 360;
        }

        return cameraRotation;
    }

    public boolean isContinuousFocusActive() {
        // While closed, the stored request is returned; while open, the mode actually set in the
        // parameters decides.
        if (!isOpen()) {
            return continuousFocus;
        }

        String focusMode = this.cameraParameters.getFocusMode();
        return null != focusMode && focusMode.contains("continuous-picture");
    }

    /**
     * 拍摄照片时 角度
     *
     * @return orientation
     */
    public int getPictureRotation() {
        return computeRotation(displayRotation);
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    public void setDisplayRotation(int newDisplayRotation) {
        if (displayRotation == newDisplayRotation) {
            return;
        }
        displayRotation = newDisplayRotation;

        // While closed, the new rotation is only stored; openCamera applies it later through
        // configureParameters and applyDisplayOrientation.
        if (camera != null) {
            configureParameters();
            applyDisplayOrientation();
        }
    }

    /**
     * 设置flash mode
     *
     * @param mode 一些常量
     */
    public void setFlashMode(int mode) {
        if (mode == flashMode) {
            return;
        }

        // applyParameters runs only when applyFlashMode changed cameraParameters.
        if (applyFlashMode(mode)) {
            applyParameters(cameraParameters);
        }
    }

    /**
     * 对应setFlashMode
     *
     * @param mode flash mode
     */
    public final boolean applyFlashMode(int mode) {
        // While closed, the request is only stored, and openCamera applies it through
        // configureParameters.
        if (!isOpen()) {
            flashMode = mode;
            return false;
        }
        final List<String> modes = cameraParameters.getSupportedFlashModes();
        final String modeStr = flashModeNames.get(mode);
        // An unknown index gives a null name, which no supported list contains.
        if (modes != null && modes.contains(modeStr)) {
            cameraParameters.setFlashMode(modeStr);
            flashMode = mode;
            return true;
        }
        String currentModeStr = flashModeNames.get(flashMode);
        // If the requested mode is unsupported and the current mode is supported, nothing changes
        // and false is returned; for example, asking for torch (2) while off (0) is supported
        // keeps the flash off. If the current mode is unsupported too, the flash falls back to
        // off.
        if (modes == null || !modes.contains(currentModeStr)) {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            flashMode = 0;
            return true;
        }
        return false;
    }

    public PreviewSize getPictureSize() {
        if (cameraParameters == null) {
            return null;
        }
        Camera.Size pictureSize = cameraParameters.getPictureSize();
        if (pictureSize != null) {
            return new PreviewSize(pictureSize.width, pictureSize.height);
        }
        return null;
    }

    /**
     * Does nothing while the camera is closed; errors from setParameters are logged and not
     * thrown.
     */
    public final void applyParameters(Camera.Parameters params) {
        try {
            if (params != null && camera != null) {
                camera.setParameters(params);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public final boolean isSidewaysRotation(int rotation) {
        return rotation == 90 || rotation == 270;
    }

    /**
     * Every method has an empty default, so subclasses override only the events they need.
     */
    public abstract static class CameraCallback {

        /**
         * Called when camera is opened.
         */
        public void onCameraOpened(CameraController cameraController) {}

        /**
         * Called when camera is closed.
         */
        public void onCameraClosed(CameraController cameraController) {}

        /**
         * data is the shared callbackBuffer, which is handed back to the camera after this
         * returns, so callers must copy anything they keep.
         */
        public void onFrame(CameraController cameraController, byte[] data) {}

        public void onPictureTaken(CameraController cameraController, byte[] data) {}
    }
}
