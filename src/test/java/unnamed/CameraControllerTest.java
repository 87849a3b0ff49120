/*
 * Drives CameraController against Robolectric's camera shadows, with a front camera at id 0
 * mounted at 270 degrees and a back one at id 1 mounted at 90. Tests seed the supported lists
 * through params, size the preview through resize and read the applied settings back through
 * state. The extra shadows refuse every open, forward the four-argument takePicture, or fail
 * pictures and stall the frame thread so the order of stop's steps can be observed.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceView;

import com.autonavi.minimap.common.R;
import com.bailongma.ajx3.ocr.cameraview.AspectRatio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK, FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private final Rec rec = new Rec();
    private PreviewSurface surface;
    private CameraController ctl;

    /**
     * Records open and close counts, each JPEG, and the first frame's thread; the frame latch lets
     * a test wait for that off-thread delivery.
     */
    static class Rec extends CameraController.CameraCallback {
        int opened, closed;
        final List<byte[]> pictures = new ArrayList<>();
        final CountDownLatch frame = new CountDownLatch(1);
        volatile String frameThread;

        @Override public void onCameraOpened(CameraController c) { opened++; }
        @Override public void onCameraClosed(CameraController c) { closed++; }
        @Override public void onPictureTaken(CameraController c, byte[] data) { pictures.add(data); }
        @Override public void onFrame(CameraController c, byte[] data) {
            frameThread = Thread.currentThread().getName();
            frame.countDown();
        }
    }

    @Implements(Camera.class)
    public static class DeniedCamera extends ShadowCamera {
        @Implementation protected static Camera open(int id) { throw new RuntimeException("denied"); }
    }

    /** Robolectric's camera answers only the three-argument takePicture; the device answers both. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // Forwarding makes the JPEG callback fire, so takePicture reaches onPictureTaken.
            takePicture(shutter, raw, jpeg);
        }
    }

    /** Fails a set number of pictures; holds the frame thread's buffer hand-back to see a release. */
    @Implements(Camera.class)
    public static class BusyCamera extends JpegCamera {
        /**
         * Counts the calls still to fail. The check reads the old value, so fails = 1 fails only
         * the next call, and later calls pass.
         */
        int fails;
        final CountDownLatch inFrame = new CountDownLatch(1), released = new CountDownLatch(1);
        volatile boolean releasedMeanwhile;

        @Override @Implementation protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            if (fails-- > 0) throw new RuntimeException("busy");
            super.takePicture(shutter, raw, postview, jpeg);
        }

        @Override @Implementation protected void addCallbackBuffer(byte[] buffer) {
            // Only the frame thread, named processThread, pauses here: it signals inFrame and
            // waits up to a second for release, so releasedMeanwhile is true only if release ran
            // during that wait.
            if ("processThread".equals(Thread.currentThread().getName())) {
                inFrame.countDown();
                try {
                    releasedMeanwhile = released.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            super.addCallbackBuffer(buffer);
        }

        @Override @Implementation protected void release() {
            super.release();
            released.countDown();
        }
    }

    @Before
    public void setUp() {
        // Starts from an empty camera list, so only the two cameras below exist.
        ShadowCamera.clearCameraInfo();
        addCamera(0, FRONT, 270);
        addCamera(1, BACK, 90);
        surface = new PreviewSurface(new SurfaceView(RuntimeEnvironment.getApplication()));
        ctl = new CameraController(rec, surface);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Robolectric hands these parameters to every later open of camera id. */
    private static Camera.Parameters params(int id, String previewSizes, String pictureSizes, String focusModes) {
        Camera.Parameters p = Camera.open(id).getParameters();
        p.set("preview-size-values", previewSizes);
        p.set("picture-size-values", pictureSizes);
        p.set("focus-mode-values", focusModes);
        // Returned so a test can check that the controller uses this very object.
        return p;
    }

    private void resize(int w, int h) {
        surface.surfaceChanged(surface.getSurfaceHolder(), 0, w, h);
    }

    private ShadowCamera cam() {
        return shadowOf(ctl.camera);
    }

    private String state() {
        Camera.Parameters p = ctl.camera.getParameters();
        // Gives preview size, picture size, focus mode, flash mode, picture rotation and display
        // orientation, separated by spaces, for example 640x480 4000x3000 continuous-picture auto
        // 90 90.
        return p.get("preview-size") + " " + p.get("picture-size") + " " + p.getFocusMode() + " " + p.getFlashMode()
                + " " + p.get("rotation") + " " + cam().getDisplayOrientation();
    }

    @Test
    public void startOpensTheFacingCameraAttachesTheSurfaceAndHandsFramesOver() throws Exception {
        Camera.Parameters p = params(1, "640x480,1920x1080", "1280x720,4000x3000,1280x960", "auto,continuous-picture");
        ctl.setCameraFacing(BACK);
        ctl.setContinuousFocus(true);
        // Flash mode 3 is applied as auto, as the state string below shows.
        ctl.setFlashMode(3);
        assertTrue(ctl.start());
        assertSame(p, ctl.camera.getParameters());
        assertEquals(1, rec.opened);
        assertTrue(cam().isPreviewing());
        // The surface has no size yet, so the preview runs with no display until resize attaches
        // the holder.
        assertNull(cam().getPreviewDisplay());
        resize(1080, 1440);
        assertSame(surface.getSurfaceHolder(), cam().getPreviewDisplay());
        // The 1080x1440 surface is 3:4, and both chosen sizes are 4:3: preview 640x480 is picked
        // over 1920x1080, and picture 4000x3000 over the smaller 1280x960. The back camera at 90,
        // with the display rotation unchanged, gives 90 for both rotations.
        assertEquals("640x480 4000x3000 continuous-picture auto 90 90", state());
        cam().invokePreviewCallback(new byte[1]);
        assertTrue(rec.frame.await(5, TimeUnit.SECONDS));
        // Frames arrive on the controller's own processThread, not on the main thread.
        assertEquals("processThread", rec.frameThread);
        assertTrue(cam().isPreviewing());
    }

    @Test
    @Config(shadows = DeniedCamera.class)
    public void startOpensNothingWithoutTheCameraOrItsPermission() {
        assertFalse(ctl.start());
        assertNull(ShadowToast.getTextOfLatestToast());
        ctl.setCameraFacing(FRONT);
        assertFalse(ctl.start());
        String app = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        // Only the failed front-facing start shows the permission toast, which is built around the
        // app_name string.
        assertEquals("请检查" + app + "是否有摄像头权限", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rec.opened);
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void takePictureHandsTheJpegOverAndRestartsThePreview() {
        params(1, "640x480", "1280x960", "auto,continuous-picture");
        ctl.setCameraFacing(BACK);
        ctl.start();
        Handler frames = ctl.processHandler;
        ctl.takePicture();
        assertEquals(1, rec.pictures.size());
        // After the picture, the preview restarts with a new frame handler.
        assertNotSame(frames, ctl.processHandler);
        // While a capture is marked in progress, another takePicture is dropped.
        ctl.capturing.set(true);
        ctl.takePicture();
        assertEquals(1, rec.pictures.size());
        ctl.capturing.set(false);
        // With continuous focus on, takePicture waits for an autofocus result first, and even a
        // failed result (false) lets the picture through.
        ctl.setContinuousFocus(true);
        ctl.takePicture();
        assertEquals(1, rec.pictures.size());
        cam().invokeAutoFocusCallback(false, ctl.camera);
        assertEquals(2, rec.pictures.size());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aFailedOrCutOffPictureLetsTheNextOneThrough() {
        ctl.setCameraFacing(BACK);
        ctl.start();
        ((BusyCamera) cam()).fails = 1;
        // With one failure armed, the camera's first takePicture throws, yet this single call
        // still delivers a picture.
        ctl.takePicture();
        assertEquals(1, rec.pictures.size());
        // Leaves a capture marked as cut off. Stop and start must clear it, or the next picture
        // would be dropped.
        ctl.capturing.set(true);
        ctl.stop();
        ctl.start();
        ctl.takePicture();
        assertEquals(2, rec.pictures.size());
    }

    @Test
    public void settingsWaitForTheCameraThenApplyWithTheirFallbacks() {
        Camera.Parameters p = params(0, "640x480,1920x1080", "1280x960,1920x1080", "macro,auto,fixed,continuous-picture");
        // These settings are stored while no camera is open and applied at start.
        ctl.setFlashMode(1);
        ctl.setContinuousFocus(true);
        ctl.setDisplayRotation(90);
        // Accepted here; the same ratio passed again later returns false.
        assertTrue(ctl.setAspectRatio(new AspectRatio(16, 9)));
        ctl.setCameraFacing(FRONT);
        assertFalse(ctl.isOpen());
        assertNull(ctl.getPreviewSize());
        resize(1280, 720);
        assertTrue(ctl.start());
        assertSame(surface.getSurfaceHolder(), cam().getPreviewDisplay());
        // The front camera at 270 with display rotation 90 gives rotation 0 and display
        // orientation 0. Flash mode 1 is on, and the 1280x720 surface picks the 16:9 size
        // 1920x1080 for both preview and picture.
        assertEquals("1920x1080 1920x1080 continuous-picture on 0 0", state());
        ctl.setDisplayRotation(0);
        // At display rotation 0 the same front camera gives rotation 270 and display orientation
        // 90, and the sizes are picked again as 640x480 and 1280x960.
        assertEquals("640x480 1280x960 continuous-picture on 270 90", state());
        assertEquals(270, ctl.getPictureRotation());
        assertEquals(640, ctl.getPreviewSize().width);
        assertEquals(960, ctl.getPictureSize().height);

        ctl.setFlashMode(2);
        // Mode 2 leaves the reported flash mode at 1.
        assertEquals(1, ctl.getFlashMode());
        p.set("flash-mode-values", "auto");
        // With only auto offered, mode 4 falls back to 0, which is written to the camera as off.
        ctl.setFlashMode(4);
        assertEquals(0, ctl.getFlashMode());
        assertEquals("off", p.getFlashMode());
        String focus = "";
        boolean on = true;
        // The flag flips before each call, so the three steps run off, on, off. Off with fixed
        // offered gives fixed, on without continuous-picture falls back to auto, and off with only
        // macro gives macro.
        for (String modes : new String[] {"macro,auto,fixed", "macro,auto", "macro"}) {
            p.set("focus-mode-values", modes);
            ctl.setContinuousFocus(on = !on);
            focus += p.getFocusMode() + " ";
        }
        assertEquals("fixed auto macro ", focus);

        assertFalse(ctl.setAspectRatio(new AspectRatio(16, 9)));
        // No offered size is 1:1, so that ratio is refused with an exception.
        assertThrows(UnsupportedOperationException.class, () -> ctl.setAspectRatio(new AspectRatio(1, 1)));
        assertTrue(ctl.setAspectRatio(AspectRatios.DEFAULT));

        // Switching facing while open closes the front camera and opens the back one, which has
        // its own parameters.
        ctl.setCameraFacing(BACK);
        assertEquals(1, rec.closed);
        assertEquals(2, rec.opened);
        assertNotSame(p, ctl.camera.getParameters());
        // For the back camera at 90, the display rotation of 0 kept from before gives 90 and 90,
        // and rotation 90 gives 0 and 0.
        assertEquals("90 90", ctl.getPictureRotation() + " " + cam().getDisplayOrientation());
        ctl.setDisplayRotation(90);
        assertEquals("0 0", ctl.getPictureRotation() + " " + cam().getDisplayOrientation());
    }

    @Test
    public void reverseLandscapePicksTheSameSizesAsLandscape() {
        // Only 1920x1080 and 4160x2340 share the 16:9 shape of the 1920x1080 surface; 3264x2448 is
        // 4:3.
        params(1, "1920x1080,1280x720,640x480,176x144", "4160x2340,3264x2448", "auto");
        ctl.setCameraFacing(BACK);
        resize(1920, 1080);
        ctl.start();
        for (int rotation : new int[] {90, 270}) {
            ctl.setDisplayRotation(rotation);
            Camera.Parameters p = ctl.camera.getParameters();
            assertEquals("rotation " + rotation, "1920x1080 4160x2340", p.get("preview-size") + " " + p.get("picture-size"));
        }
    }

    @Test
    public void stopReleasesTheCamera() throws Exception {
        ctl.setCameraFacing(BACK);
        ctl.start();
        ShadowCamera camera = cam();
        // The frame thread behind processHandler must exit within five seconds of stop.
        Thread frames = ctl.processHandler.getLooper().getThread();
        ctl.stop();
        assertFalse(camera.isPreviewing());
        assertTrue(camera.isReleased());
        assertFalse(ctl.isOpen());
        assertEquals(1, rec.closed);
        frames.join(5000);
        assertFalse(frames.isAlive());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void stopWaitsForTheFrameThreadToHandTheBufferBack() throws Exception {
        ctl.setCameraFacing(BACK);
        ctl.start();
        BusyCamera camera = (BusyCamera) cam();
        camera.invokePreviewCallback(new byte[1]);
        // The frame thread is now inside addCallbackBuffer, waiting up to a second for a release.
        assertTrue(camera.inFrame.await(5, TimeUnit.SECONDS));
        Thread frames = ctl.processHandler.getLooper().getThread();
        ctl.stop();
        frames.join(5000);
        // False means release came only after the frame thread handed its buffer back, so stop
        // waited for that thread.
        assertFalse(camera.releasedMeanwhile);
    }
}
