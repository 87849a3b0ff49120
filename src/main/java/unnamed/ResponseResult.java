/*
 * Holds a bundle count and a total size as mutable fields that start at zero.
 */
package unnamed;

/**
 * What handleServerResponse found in a response.
 */
public class ResponseResult {
    public int bundleCount;
    public long totalSize;
}
