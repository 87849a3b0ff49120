/*
 * Carries an HTTP status code and a response body as values fixed at construction.
 */
package unnamed;

/**
 * The model and config answer the SDK is started with: the HTTP code and the response text.
 */
public class ModelAttributes {
    public final int code;
    public final String response;

    public ModelAttributes(int code, String response) {
        this.code = code;
        this.response = response;
    }
}
