package unnamed;

/**
 * The model the security SDK runs with.
 */
public class ModeInfo {
}
