package com.syratec.agentconsole.disruptor;

import com.syratec.agentconsole.model.Interaction;

/**
 * Ring buffer slot: instances are reused for successive sequences, so both fields are overwritten
 * on every publish and never cleared.
 */
public class DispositionInteractionEvent {


    private Interaction interaction;

    private boolean unifiedDisposition;


    public DispositionInteractionEvent() {

    }

    /**
     * @return the interaction
     */
    public Interaction getInteraction() {
        return interaction;
    }


    /**
     * @return the unifiedDisposition
     */
    public boolean isUnifiedDisposition() {
        return unifiedDisposition;
    }

    /**
     * @param interaction the interaction to set
     */
    public void setInteraction(final Interaction interaction) {
        this.interaction = interaction;
    }

    /**
     * @param unifiedDisposition the unifiedDisposition to set
     */
    public void setUnifiedDisposition(final boolean unifiedDisposition) {
        this.unifiedDisposition = unifiedDisposition;
    }


}
