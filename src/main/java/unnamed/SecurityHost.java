/*
 * Supplies everything SecurityManager takes from its host: settings, logging, device config,
 * tracker, audio bridge, record monitor and ASR config.
 */
package unnamed;

/**
 * What SecurityManager's caller hands in with attach.
 */
public interface SecurityHost {
    SettingsStore getSettingsStore();

    SecurityLogger getLogger();

    DeviceConfig getDeviceConfig();

    AudioTracker getTracker();

    AudioBridge getAudioBridge();

    RecordMonitor getMonitor();

    AsrConfig getAsrConfig();
}
