/*
 * Supplies the stored cloud settings as JSON text.
 */
package unnamed;

public interface SettingsStore {
    /** The cloud settings as SecuritySettings.parse reads them. */
    String getSettingsJson();
}
