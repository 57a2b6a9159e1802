/*
 * Records which skills, and which agent-skill pairs, appear in a stream of reconciled batches,
 * then emits them as one reset message when the stream completes. The two collections are filled
 * in onNext and handed on by reference in onComplete.
 */
package com.syratec.agentconsole.service;

import com.syratec.agentconsole.model.ReconciledInteractions;
import com.syratec.agentconsole.model.ResetReconciledInteractions;
import com.syratec.agentconsole.util.Utilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResetReconciliationEventObserver implements EventObserver<ReconciledInteractions> {

    private final Long tenantId;
    private final long generationTimestamp;
    private final EventObserver<ResetReconciledInteractions> observer;
    /**
     * Maps an agent id to the skill ids seen for that agent; repeats of a pair collapse in the
     * set.
     */
    private final Map<Long, Set<Long>> reconciledAgentSkillPair = new HashMap<>();
    private final Set<Long> reconciledSkills = new HashSet<>();

    public ResetReconciliationEventObserver(Long tenantId, long generationTimestamp, EventObserver<ResetReconciledInteractions> observer) {
        if (tenantId == null) {
            throw new NullPointerException("tenantId");
        }
        if (observer == null) {
            throw new NullPointerException("observer");
        }
        this.tenantId = tenantId;
        this.generationTimestamp = generationTimestamp;
        this.observer = observer;
    }

    @Override
    public void onNext(ReconciledInteractions reconciledInteractions) {
        Long skillId = reconciledInteractions.getSkillId();
        Long userId = reconciledInteractions.getAgentId();

        // Agent id 0 marks a skill-level batch. For example, skill 7 with agent 0 lands in
        // reconciledSkills, while skill 7 with agent 12 goes into the set under key 12.
        if (userId.equals(0L)) {
            reconciledSkills.add(skillId);
        } else {
            Set<Long> mapOfReconciledSkills = reconciledAgentSkillPair.computeIfAbsent(userId, Utilities::createHashSet);
            mapOfReconciledSkills.add(skillId);
        }
    }

    @Override
    public void onComplete() {
        // Sent once per stream, with empty collections if no batch arrived, followed directly by
        // completion.
        ResetReconciledInteractions resetReconciledInteractions = new ResetReconciledInteractions();
        resetReconciledInteractions.setTenantId(tenantId);
        resetReconciledInteractions.setGenerationTimestamp(generationTimestamp);
        resetReconciledInteractions.setReconciledSkills(reconciledSkills);
        resetReconciledInteractions.setReconciledAgentSkillPair(reconciledAgentSkillPair);

        observer.onNext(resetReconciledInteractions);
        observer.onComplete();
    }
}
