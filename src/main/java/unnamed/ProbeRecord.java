/*
 * Holds an enabled flag, a ProbeSource and a list of Long timestamps. The final fields fix which
 * list is held, but the getter hands out that same list, so callers share it and can change its
 * contents.
 */
package unnamed;

import java.util.LinkedList;

public class ProbeRecord {

    public final boolean enabled;
    public final ProbeSource source;
    public final LinkedList<Long> timestamps;

    public ProbeRecord(boolean enable, ProbeSource source, LinkedList<Long> ts) {
        this.enabled = enable;
        this.source = source;
        this.timestamps = ts;
    }

    public ProbeSource getSource() {
        return source;
    }

    public LinkedList<Long> getTimestamps() {
        return timestamps;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
