/*
 * Declares an object pool whose entries are looked up by size and type.
 */
package unnamed;

public interface Cache {
    public <T> T get(int size, Class<T> type);

    public <T> T remove(int size, Class<T> type);

    public <T> void put(T data);

    public void clear();

    public void trim(final int level);
}
