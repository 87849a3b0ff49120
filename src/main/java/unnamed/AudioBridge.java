/*
 * Asks for model and config given the current checksums and SDK version, and the answer arrives as
 * a code and a text.
 */
package unnamed;

public interface AudioBridge {
    interface ResponseCallback {
        void onResponse(int code, String response);
    }

    void requestModelAndConfig(String configMd5, String modeMd5, String sdkVersion, ResponseCallback callback);
}
