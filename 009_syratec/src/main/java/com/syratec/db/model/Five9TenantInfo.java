/*
 * Immutable tenant record with all four values set at construction; Five9TenantInfoRowMapper
 * builds one from each result row.
 */
package com.syratec.db.model;

/**
 * An SCC tenant with its VCC domain (whose name is the tenant's name) and partition.
 */
public class Five9TenantInfo {

    private final long tenantId;
    private final String name;
    private final long five9domainid;
    private final long five9partitionid;

    public Five9TenantInfo(long tenantId, String name, long five9domainid, long five9partitionid) {
        this.tenantId = tenantId;
        this.name = name;
        this.five9domainid = five9domainid;
        this.five9partitionid = five9partitionid;
    }

    public long getTenantId() {
        return tenantId;
    }

    public String getName() {
        return name;
    }

    public long getFive9domainid() {
        return five9domainid;
    }

    public long getFive9partitionid() {
        return five9partitionid;
    }

    /**
     * For example, tenant 7 named acme with domain 12 and partition 3 prints [tenantId:7,
     * name:acme, five9domainid:12, five9partitionid:3]; a null name prints as null.
     */
    @Override
    public String toString() {
        return String.format("[tenantId:%d, name:%s, five9domainid:%d, five9partitionid:%d]", tenantId, name,
                five9domainid, five9partitionid);
    }
}
