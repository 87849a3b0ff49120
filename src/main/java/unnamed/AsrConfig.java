package unnamed;

/**
 * The host's ASR settings.
 */
public interface AsrConfig {
}
