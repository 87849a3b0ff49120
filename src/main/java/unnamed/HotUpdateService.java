/*
 * Answers a new BundleInfo on each call; nothing is kept between calls.
 */
package unnamed;

/**
 * The hot-update service the start registers: it answers the bundles this app holds.
 */
public class HotUpdateService {
    public BundleInfo getBundleInfo() {
        return new BundleInfo();
    }
}
