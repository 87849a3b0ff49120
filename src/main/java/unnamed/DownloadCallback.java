/*
 * Reports only whether a download finished or failed, with no details.
 */
package unnamed;

public interface DownloadCallback {
    void onFinish();

    void onError();
}
