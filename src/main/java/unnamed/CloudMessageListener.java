/*
 * Single-method listener, so a lambda can implement it.
 */
package unnamed;

/**
 * Receives each cloud message as its JSON text.
 */
public interface CloudMessageListener {
    void onMessage(String data);
}
