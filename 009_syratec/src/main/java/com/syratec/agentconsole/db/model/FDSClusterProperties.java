/*
 * Immutable pair whose name and value are fixed at construction and only read back through the two
 * getters.
 */
package com.syratec.agentconsole.db.model;

/**
 * One name/value row of the VCC cluster_properties table.
 */
public class FDSClusterProperties {

    private final String name;
    private final String value;

    public FDSClusterProperties(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
