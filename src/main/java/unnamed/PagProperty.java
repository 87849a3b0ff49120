package unnamed;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.autonavi.jni.ajx3.platform.ackor.AjxFileInfo;
import com.autonavi.minimap.ajx3.context.IAjxContext;
import com.autonavi.minimap.ajx3.core.EventInfo;
import com.autonavi.minimap.ajx3.widget.property.BaseProperty;
import com.autonavi.utils.encrypt.MD5Util;
import com.bailongma.ajx3.views.Ajx3Pag;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PAG动画组件属性
 */
public class PagProperty extends BaseProperty<Ajx3Pag> {
    /**
     * Each URL gets a subdirectory named by its MD5 hash, and a download is written into it as
     * source.pag.
     */
    public static final String CACHE_DIR = StorageUtil.getRootDir() + "/pag/ajx";
    public static final String SOURCE_FILE_NAME = File.separator + "source.pag";
    /**
     * Makes initAnimation register the listener once; onPageDestroy resets it.
     */
    public boolean animationListenerSet = false;
    /**
     * Volatile, so the value written by pause or resume is visible to whichever thread runs
     * onAnimationEnd, which sends no "pagEnd" while this is true.
     */
    public volatile boolean mPause = false;
    public boolean mStop = false;
    /**
     * Last src accepted by setSrc; it starts empty so the first non-empty src always loads, and an
     * identical src after that is skipped.
     */
    public String mOldUrl = "";

    /**
     * Percent-encodes every char above 0xFF as its UTF-8 bytes and keeps chars 0x00–0xFF
     * unchanged; e.g. "a中" becomes "a%E4%B8%AD".
     */
    public static String percentEncodeNonLatin1(String url) {
        StringBuilder builder = new StringBuilder();
        int length = url.length();
        for (int i = 0; i < length; i++) {
            char c = url.charAt(i);
            // 0x0～0xFF 范围内的字符原样保留，其余字符按UTF-8做URL编码
            if (c >= 0 && c <= 255) {
                builder.append(c);
            } else {
                byte[] utf8;
                try {
                    utf8 = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // With an empty array the loop below appends nothing, so a char that fails to
                    // encode is dropped from the output.
                    utf8 = new byte[0];
                }
                for (byte item : utf8) {
                    // Java bytes are signed, so adding 256 turns e.g. -28 into 228 (0xE4). The
                    // UTF-8 bytes of a char above 0xFF are all at least 0x80, so k is 128–255 and
                    // always gives two hex digits.
                    int k = item;
                    if (k < 0) {
                        k += 256;
                    }
                    builder.append("%").append(Integer.toHexString(k).toUpperCase());
                }
            }
        }
        return builder.toString();
    }


    public PagProperty(@NonNull Ajx3Pag view, @NonNull IAjxContext context) {
        super(view, context);
        mView.setDrawingCacheEnabled(true);
    }

    /**
     * One listener per property, passed to PagService by initAnimation.
     */
    public final AnimationListener mAnimationListener = new PagAnimationListener(this);

    /**
     * Holds the property through a WeakReference, so registering the listener with the service
     * does not keep the property from being garbage collected.
     */
    public static class PagAnimationListener implements AnimationListener {
        public final WeakReference<PagProperty> mWeakReference;

        public PagAnimationListener(PagProperty property) {
            mWeakReference = new WeakReference<>(property);
        }

        @Override
        public void onAnimationStart() {

        }

        @Override
        public void onAnimationEnd() {
            PagProperty property = mWeakReference.get();
            // A null reference means the property was already collected and the callback is
            // ignored.
            if (property != null && !property.mPause) {
                property.emitEvent("animation", "state", "pagEnd");
            }
        }

        @Override
        public void onAnimationCancel() {

        }

        @Override
        public void onAnimationRepeat() {

        }

        @Override
        public void onAnimationResume() {

        }
    }

    @Override
    public void updateAttribute(String key, Object value) {
        // The literal key "default" has its own case and is distinct from the default branch;
        // every other key is handled by BaseProperty.
        switch (key) {
            case "animation":
                initAnimation();
                break;
            case "src":
                setSrc(value);
                break;
            case "pause":
                pause();
                break;
            case "resume":
                resume();
                break;
            case "cancel":
                cancel();
                break;
            case "data":
                setData(value);
                break;
            case "loop":
                setLoop(value);
                break;
            case "renderScale":
                setRenderScale(value);
                break;
            case "play":
                play();
                break;
            case "onError":
                setOnError(value);
                break;
            case "loadFinish":
                setLoadFinish(value);
                break;
            case "default":
                setDefaultAttribute();
                break;
            default:
                super.updateAttribute(key, value);
                break;
        }
    }

    public final void setDefaultAttribute() {}

    public final void setOnError(Object value) {}

    public final void setLoadFinish(Object value) {}

    public final void play() {
        // If the view is already playing, the call returns here and mPause is left unchanged.
        if (mView.isPlaying()) {
            return;
        }
        mPause = false;
        mView.playAnimation();
    }

    public final void setRenderScale(Object value) {
        if (!(value instanceof String)) {
            return;
        }
        String data = (String) value;
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // Fallback used when the string is not a number: "abc" gives 0.5 and "2" gives 2.0. A
        // non-string or empty value returns before this line and leaves the scale unchanged.
        float renderScale = 0.5f;
        try {
            renderScale = Float.parseFloat(data);
        } catch (NumberFormatException ignored) {
            // ignore
        }
        ServiceLocator.get(PagService.class).setRenderScale(mView.getChildView(), renderScale);
    }

    public final void setLoop(Object value) {
        if (!(value instanceof String)) {
            return;
        }
        String data = (String) value;
        // Only a string that parseBoolean reads as true (case-insensitive "true") sends -1;
        // "false" or any other text sends nothing and leaves the current count as it was.
        if (Boolean.parseBoolean(data)) {
            ServiceLocator.get(PagService.class).setLoopCount(mView.getChildView(), -1);
        }
    }


    /**
     * AJX PAG动画卸载
     */
    public void onPageDestroy() {
        // Clears animationListenerSet last so a later "animation" attribute registers the listener
        // again.
        mStop = false;
        mPause = false;

        // The start frame is reset to 0 before the view is released. mOldUrl is left as it is, so
        // setSrc still skips a src equal to the last one.
        ServiceLocator.get(PagService.class).setStartFrame(mView.getChildView(), 0);
        ServiceLocator.get(PagService.class).releaseView(mView.getChildView());
        animationListenerSet = false;
    }

    /**
     * 注册动画监听，仅首次生效
     */
    public final void initAnimation() {
        if (animationListenerSet) {
            return;
        }
        // The flag is set before the service call, so a second "animation" attribute returns at
        // the check above even if registration threw.
        animationListenerSet = true;
        ServiceLocator.get(PagService.class).setAnimationListener(mView.getChildView(), mAnimationListener);
    }

    /**
     * 向JS发送事件
     *
     * @param eventName 事件名
     */
    public final void emitEvent(String eventName, String key, String val) {
        // A null name is sent as an empty event name.
        if (TextUtils.isEmpty(eventName)) {
            eventName = "";
        }
        EventInfo.Builder builder = new EventInfo.Builder()
                .setEventName(eventName)
                .setNodeId(mAjxContext.getDomTree().getNodeId(mView));
        // With no key the event carries no content, as for "loadFinish".
        if (!TextUtils.isEmpty(key)) {
            builder.addContent(key, val);
        }
        mAjxContext.invokeJsEvent(builder.build());
    }

    /**
     * 设置动画数据src
     *
     * @param value src
     */
    public final void setSrc(@Nullable Object value) {
        if (!(value instanceof String)) {
            // pagState "1" marks a bad src argument, "2" a read or load failure, and "3" a failed
            // download.
            postError("1", "PAG url \u975e\u5b57\u7b26\u4e32");
            return;
        }
        String data = (String) value;
        if (TextUtils.isEmpty(data)) {
            postError("1", "PAG url \u4e3a\u7a7a");
            return;
        }
        // mOldUrl is updated before loading starts, so setting the same src again after a failed
        // load does not retry it.
        if (TextUtils.equals(mOldUrl, data)) {
            return;
        }
        mOldUrl = data;
        String urlMd5 = MD5Util.getStringMD5(data);
        File file = new File(CACHE_DIR, urlMd5);
        if (data.startsWith("path://")) {
            loadDataWithPath(data);
        } else if (!loadDataFromCache(file)) {
            downloadAnimation(data, urlMd5);
        }

    }

    public final boolean loadDataFromCache(@NonNull File file) {
        // A missing MD5 directory counts as a miss without asking the service. If it exists,
        // PagService.findCached picks the file or returns null.
        if (!file.exists()) {
            return false;
        }
        File cached = findCachedFile(file.getAbsolutePath());
        if (cached == null) {
            return false;
        }
        loadFileData(cached.getAbsolutePath());
        return true;
    }

    @Nullable
    public final File findCachedFile(String path) {
        return ServiceLocator.get(PagService.class).findCached(path);
    }

    /**
     * AJX 包读取
     *
     * @param path path://文件路径 需要现有path的地址，然后加上文件路径作为path 路径
     */
    public final void loadDataWithPath(String path) {
        if (path.length() < 7) {
            postError("1", "PAG url \u957f\u5ea6\u5c0f\u4e8e7");
            return;
        }
        String filePath = path.substring(7);
        String packName = AjxFileInfo.getBundleName(filePath);
        if (TextUtils.isEmpty(packName)) {
            postError("1", String.format("PAG url = %s, url\u4e0d\u5305\u542bbundleName", path));
            return;
        }
        // The file is read from the bundle's latest patch index.
        int version = AjxFileInfo.getLatestPatchIndex(packName);
        try {
            byte[] bytes = AjxFileInfo.getFileDataByPath(filePath, version);
            loadByteArray(bytes);
        } catch (Throwable t) {
            postError("2", "\u5f15\u64ce\u8bfb\u53d6PAG\u52a8\u753bdata\u5f02\u5e38");
        }
    }


    public final void cancel() {
        // Clearing mPause means a later animation end is reported as "pagEnd" again.
        mPause = false;
        mStop = false;
        mView.cancelAnimation();
    }

    /**
     * 关联Data数据
     *
     * @param value 动画数据
     */
    public final void setData(Object value) {
        if (!(value instanceof String)) {
            return;
        }
        String data = (String) value;
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // Expects JSON such as {"filePath":"..."}. A missing or empty filePath is ignored, and
        // malformed JSON is only logged.
        try {
            JSONObject jsonObject = new JSONObject(data);
            String filePath = jsonObject.optString("filePath", "");
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            ServiceLocator.get(PagService.class).setDataPath(mView.getChildView(), filePath, 0);
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
    }

    public final void pause() {
        // Setting mPause stops onAnimationEnd from sending "pagEnd" until play, resume, cancel or
        // onPageDestroy clears it.
        mPause = true;
        mStop = true;
        mView.pauseAnimation();
    }

    public final void resume() {
        // If the view is still playing, resume changes neither flag.
        if (mView.isPlaying()) {
            return;
        }
        mPause = false;
        mStop = false;
        mView.resumeAnimation();
    }

    /**
     * 去掉开头的BOM后做URL编码
     */
    public final String encodeUrl(String src) {
        // U+FEFF is above 0xFF, so without stripping it a leading BOM would be encoded as
        // %EF%BB%BF in the URL.
        return percentEncodeNonLatin1(src.startsWith("\uFEFF") ? src.substring(1) : src);
    }

    public final void downloadAnimation(String src, @NonNull String urlMd5) {
        String url = encodeUrl(src);
        // onFinish rebuilds this location by plain concatenation instead of using destPath, so
        // both expressions must name the same file.
        String destPath = PathUtil.join(CACHE_DIR + "/", "/" + urlMd5 + SOURCE_FILE_NAME);
        ServiceLocator.get(PagService.class).downloadFile(url, destPath, new DownloadCallback() {
            @Override
            public void onFinish() {
                String path = CACHE_DIR + File.separator + urlMd5 + SOURCE_FILE_NAME;
                File desFile = new File(path);
                // The service reported success but no file is at the expected place, which is
                // reported as pagState "2".
                if (!desFile.exists()) {
                    postError("2", "\u7f51\u7edc\u4e0b\u8f7dPAG\u52a8\u753b\u6210\u529f, \u6587\u4ef6\u53d1\u751f\u5f02\u5e38");
                    return;
                }
                loadFileData(desFile.getAbsolutePath());
            }

            @Override
            public void onError() {
                postError("3", "\u7f51\u7edc\u4e0b\u8f7dPAG\u52a8\u753b\u5931\u8d25");
            }
        });


    }

    public final void loadFileData(String path) {
        if (TextUtils.isEmpty(path)) {
            postError("2", "\u52a0\u8f7dPAG\u6587\u4ef6\u8def\u5f84\u4e3a\u7a7a");
            return;
        }
        // A false return from the service is reported as pagState "2", and no loadFinish is sent.
        if (!ServiceLocator.get(PagService.class).loadFile(mView.getChildView(), path, 0)) {
            postError("2", "\u52a0\u8f7dPAG\u6587\u4ef6\u5f02\u5e38");
            return;
        }
        postLoadFinish();
    }


    public final void loadByteArray(byte[] binary) {
        if (binary == null) {
            postError("2", "\u52a0\u8f7dPAG\u4e8c\u8fdb\u5236\u6570\u636e\u4e3a\u7a7a");
            return;
        }
        // The bytes come from loadDataWithPath, and a false return is handled the same way as in
        // loadFileData.
        if (!ServiceLocator.get(PagService.class).loadBytes(mView.getChildView(), binary, 0)) {
            postError("2", "\u52a0\u8f7dPAG\u4e8c\u8fdb\u5236\u6570\u636e\u5f02\u5e38");
            return;
        }
        postLoadFinish();
    }

    public final void postLoadFinish() {
        emitEvent("loadFinish", null, null);
    }

    public final void postError(String state, String errorMsg) {
        // JS gets only the state code; the message goes to StatsReporter only, and an empty
        // message skips that report.
        emitEvent("onError", "pagState", state);
        if (!TextUtils.isEmpty(errorMsg)) {
            StatsReporter.report("native", "pagAnimationSate", errorMsg);
        }
    }

}
