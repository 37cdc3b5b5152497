/*
 * Immutable pair of a temperature reading and its timestamp, read by TemperatureAdapter, which
 * adds 8 * 3600 to the timestamp before passing it to DateUtils.formatSeconds.
 */
package com.obdalor.cn.UI.Temperature;

public class TemperatureEntity {

    /**
     * Boxed, so it can hold null. The adapter unboxes it when comparing with the warning
     * threshold.
     */
    private Float temperature;
    private long timestamp;

    public TemperatureEntity(long timestamp, Float temperature) {
        this.timestamp = timestamp;
        this.temperature = temperature;
    }

    public Float getTemperature() {
        return temperature;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "TemperatureEntity{" +
                "temperature=" + temperature +
                ", timestamp=" + timestamp +
                '}';
    }

}
