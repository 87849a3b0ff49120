package unnamed;

/**
 * Where loaded data came from.
 */
public enum DataSource {
    /**
     * Two values only: local or remote origin of loaded data.
     */
    LOCAL,
    REMOTE
}
