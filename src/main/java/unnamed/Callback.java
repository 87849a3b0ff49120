/*
 * Single-method hook that receives any number of untyped arguments.
 */
package unnamed;

public interface Callback {
	public void callback(Object... objs);
}
