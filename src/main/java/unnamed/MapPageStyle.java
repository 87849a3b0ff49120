package unnamed;

/**
 * How the map page is shown.
 */
public class MapPageStyle {
}
