package unnamed;

/**
 * The source a ProbeRecord was taken from.
 */
public interface ProbeSource {
}
