package ru.raltavel.engine;

/**
 * An analytics event queued by the native side (EngineNative.popAnalyticsEvent). Label and value
 * are optional: null when absent.
 */
public class AnalyticsEvent {

    private final String category;
    private final String action;
    private final String label;
    private final Long value;

    public AnalyticsEvent(String category, String action, String label, Long value) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public boolean hasLabel() {
        return label != null;
    }

    public String getLabel() {
        return label;
    }

    public boolean hasValue() {
        return value != null;
    }

    public long getValue() {
        return value;
    }
}
