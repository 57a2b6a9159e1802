/*
 * Keeps two sets of agent ids, returned directly so callers mutate them. Copy-on-write sets allow
 * concurrent updates and store each id once.
 */
package com.syratec.agentconsole.model;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirstResponseInfo {
    private final Set<Long> agentIds = new CopyOnWriteArraySet<>();
    private final Set<Long> afterTransferAgentIds = new CopyOnWriteArraySet<>();

    public Set<Long> getAgentIds() {
        return agentIds;
    }
    public Set<Long> getAfterTransferAgentIds() {
        return afterTransferAgentIds;
    }
}
