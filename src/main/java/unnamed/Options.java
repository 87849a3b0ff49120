package unnamed;

/**
 * Handed in by the caller of a ModelLoader.
 */
public class Options {
}
