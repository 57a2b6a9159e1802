/*
 * Groups a stream of interaction records into batches for a downstream observer. Each batch is
 * tagged with tenant, generation timestamp, skill, agent and interaction id bounds. A new batch
 * starts whenever the skill or user id differs from the previous record's, and when a batch
 * reaches chunkSize. The buffer and bound fields are shared without locking, so calls must arrive
 * from one thread in order.
 */
package com.syratec.agentconsole.service;

import com.syratec.agentconsole.db.model.ACDInteractionInfo;
import com.syratec.agentconsole.model.ReconciledInteractions;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class ReconciliationEventObserver implements EventObserver<ACDInteractionInfo> {

    private final Long tenantId;
    private final long generationTimestamp;
    private final int chunkSize;
    private final EventObserver<ReconciledInteractions> observer;

    private List<ACDInteractionInfo> interactions;
    private String minInteractionId = null;
    private String maxInteractionId = null;

    private Long skillId;
    private Long agentId;

    public ReconciliationEventObserver(Long tenantId, long generationTimestamp, int chunkSize, EventObserver<ReconciledInteractions> observer) {
        if (tenantId == null) {
            throw new NullPointerException("tenantId");
        }
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("chunkSize must be positive: " + chunkSize);
        }
        if (observer == null) {
            throw new NullPointerException("observer");
        }
        this.tenantId = tenantId;
        this.generationTimestamp = generationTimestamp;
        this.chunkSize = chunkSize;
        this.observer = observer;
    }

    /**
     * Creates the buffer on first use and skips an empty buffer. Otherwise it hands the list
     * itself to the observer before starting a new one.
     */
    private void flushInteractions() {
        if (interactions == null) {
            interactions = new LinkedList<>();
        }

        if (interactions.isEmpty()) {
            return;
        }

        ReconciledInteractions reconciledInteractions = new ReconciledInteractions();
        reconciledInteractions.setTenantId(tenantId);
        reconciledInteractions.setGenerationTimestamp(generationTimestamp);
        reconciledInteractions.setInteractions(interactions);
        reconciledInteractions.setSkillId(skillId);
        reconciledInteractions.setAgentId(agentId);
        reconciledInteractions.setMinInteractionId(minInteractionId);
        reconciledInteractions.setMaxInteractionId(maxInteractionId);
        observer.onNext(reconciledInteractions);
        interactions = new LinkedList<>();
    }

    /**
     * Emits the closing batch with the old skill and agent ids and a null max bound, then clears
     * the bounds and ids.
     */
    private void onNextSkillOrUser() {
        maxInteractionId = null;
        flushInteractions();

        minInteractionId = null;
        skillId = null;
        agentId = null;
    }

    /**
     * Worked example with chunkSize 2 and records a, b, c of one group: when c arrives, the batch
     * [a, b] is emitted with min null and max b. Then c opens a batch whose min is b.
     */
    private void onNextChunk() {
        maxInteractionId = interactions.get(interactions.size() - 1).getId();
        flushInteractions();

        minInteractionId = maxInteractionId;
        maxInteractionId = null;
    }

    @Override
    public void onNext(ACDInteractionInfo interactionInfo) {
        Long interactionSkillId = interactionInfo.getSkillId();
        Long interactionAgentId = interactionInfo.getUserId();

        if (!Objects.equals(skillId, interactionSkillId) || !Objects.equals(agentId, interactionAgentId)) {
            onNextSkillOrUser();
            skillId = interactionSkillId;
            agentId = interactionAgentId;
        }

        // Checked before adding, so a full chunk is emitted only when a further record of the same
        // group arrives.
        if (interactions.size() == chunkSize) {
            onNextChunk();
        }

        interactions.add(interactionInfo);
    }

    @Override
    public void onComplete() {
        // The last batch gets a null max bound, and the observer is completed even if no record
        // arrived.
        maxInteractionId = null;
        flushInteractions();

        observer.onComplete();
    }
}
