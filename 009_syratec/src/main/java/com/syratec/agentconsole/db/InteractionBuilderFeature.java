/*
 * Declares five fixed constants with no fields or behaviour of their own.
 */
package com.syratec.agentconsole.db;

public enum InteractionBuilderFeature {
    FIFO, BASICQUERY, MINDATA, COMPATIBILITYMODE, VCC;
}
