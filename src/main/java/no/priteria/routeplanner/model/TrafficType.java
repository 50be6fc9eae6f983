/*
 * A deserialized transport type read through getters. selectedByDefault is false when the data
 * omits it, which makes DefaultValues.areAllTrafficsTypesDefault return false.
 */
package no.priteria.routeplanner.model;

/**
 * A kind of transport: "name" is its key, "displayName" its text, "iconName" its icon.
 */
public class TrafficType {

    private String name;
    private String displayName;
    private String iconName;
    private boolean selectedByDefault;

    public TrafficType() {
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIconName() {
        return iconName;
    }

    public boolean isSelectedByDefault() {
        return selectedByDefault;
    }
}
