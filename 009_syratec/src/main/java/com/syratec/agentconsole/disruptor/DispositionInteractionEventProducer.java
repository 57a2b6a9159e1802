package com.syratec.agentconsole.disruptor;

import com.syratec.agentconsole.model.Interaction;
import com.lmax.disruptor.RingBuffer;

import org.springframework.lang.NonNull;

public class DispositionInteractionEventProducer {

    private final RingBuffer<DispositionInteractionEvent> eventRingBuffer;

    public DispositionInteractionEventProducer(final RingBuffer<DispositionInteractionEvent> eventRingBuffer) {
        this.eventRingBuffer = eventRingBuffer;
    }

    public void onData(@NonNull final Interaction interaction, Boolean unifiedDisposition) {
        // next() claims a slot and waits while the ring buffer is full.
        long sequence = eventRingBuffer.next();
        try {
            DispositionInteractionEvent dispositionInteractionEvent = eventRingBuffer.get(sequence);
            dispositionInteractionEvent.setInteraction(interaction);
            // A null unifiedDisposition throws on unboxing, but the finally block still publishes
            // the slot with the new interaction already set.
            dispositionInteractionEvent.setUnifiedDisposition(unifiedDisposition);
        } finally {
            // Publishing in finally matters: a claimed sequence that is never published would
            // stall every consumer waiting on it.
            eventRingBuffer.publish(sequence);
        }
    }


}
