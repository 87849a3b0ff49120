package unnamed;

/**
 * Handed in by the caller of a ModelLoaderFactory.
 */
public class Registry {
}
