package com.syratec.agentconsole.model;

/**
 * Preview offer states as int constants, from 0 to 4.
 */
public class PreviewOfferStates {

    //No Preview interactions offered
    public static final int NotOffered = 0;
    //A single preview Interaction is offered
    public static final int Offered = 1;
    //User accepted offer
    public static final int OfferAccepted = 2;
    //User edited contact
    public static final int ContactEdited = 3;
    //User rejected preview offer
    public static final int OfferRejected = 4;

    /**
     * The package-private constructor limits creating instances to this package.
     */
    PreviewOfferStates() {
    }

}
