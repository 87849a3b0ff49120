/*
 * Holds a bundle's update scope as a string that is set once in the constructor.
 */
package unnamed;

/**
 * The settings of a bundle known by name: the scope it may be updated in.
 */
public class GroupConfig {
    public final String scope;

    public GroupConfig(String scope) {
        this.scope = scope;
    }
}
