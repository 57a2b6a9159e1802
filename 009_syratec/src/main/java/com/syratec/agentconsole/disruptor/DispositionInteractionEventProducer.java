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
        // Unbox before claiming a slot so a null flag throws without publishing anything.
        final boolean unified = unifiedDisposition;
        // next() claims a slot and waits while the ring buffer is full.
        long sequence = eventRingBuffer.next();
        try {
            DispositionInteractionEvent dispositionInteractionEvent = eventRingBuffer.get(sequence);
            dispositionInteractionEvent.setInteraction(interaction);
            // The flag is already unboxed, so the slot is published with both new values.
            dispositionInteractionEvent.setUnifiedDisposition(unified);
        } finally {
            // Publishing in finally matters: a claimed sequence that is never published would
            // stall every consumer waiting on it.
            eventRingBuffer.publish(sequence);
        }
    }


}
