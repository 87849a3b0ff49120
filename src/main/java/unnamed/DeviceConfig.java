package unnamed;

/**
 * Reports whether device data is available, plus the city code and the current order's id and
 * state.
 */
public interface DeviceConfig {
    boolean isAvailable();

    String getCityCode();

    String getOrderId();

    int getOrderState();
}
