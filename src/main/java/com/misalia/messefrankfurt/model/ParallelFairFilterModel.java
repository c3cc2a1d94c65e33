package com.misalia.messefrankfurt.model;

/**
 * A fair in the exhibitor filter's parallel-fair selection; stored by Gson with the filter. The
 * current fair's own entry is flagged activeFair.
 */
public class ParallelFairFilterModel {
    private final String id;
    private final String name;
    private boolean active;
    private final boolean activeFair;

    /** The current fair: active and flagged as the active fair. */
    public ParallelFairFilterModel(String id, String name) {
        this.id = id;
        this.name = name;
        this.active = true;
        this.activeFair = true;
    }

    /** Another fair. */
    public ParallelFairFilterModel(String id, String name, boolean active) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.activeFair = false;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActiveFair() {
        return activeFair;
    }
}
