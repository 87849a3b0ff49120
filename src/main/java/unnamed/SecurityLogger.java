/*
 * Logs a message, or reports a request given as string key and value pairs.
 */
package unnamed;

import java.util.Map;

public interface SecurityLogger {
    void log(String message);

    void report(Map<String, String> request);
}
