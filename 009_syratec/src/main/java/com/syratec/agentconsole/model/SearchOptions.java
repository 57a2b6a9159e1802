/*
 * Holds seven independent boolean switches, each with a getter and setter and no logic linking
 * them; a fresh instance has every switch on except getTelligent.
 */
package com.syratec.agentconsole.model;

public class SearchOptions {

    /**
     * Its accessor pair is isSOLRAuthors and setSOLRAuthors, with no get prefix, unlike the other
     * six switches.
     */
    private boolean SOLRAuthors   = true;
    private boolean getAuthors    = true;
    private boolean getRules      = true;
    private boolean getNBA        = true;
    private boolean getReplies    = true;
    /**
     * The only switch that starts off; a caller must set it to true to enable it.
     */
    private boolean getTelligent  = false;
    private boolean getClusters   = true;

    public boolean isSOLRAuthors() {
        return SOLRAuthors;
    }

    public void setSOLRAuthors( boolean sOLRAuthors) {
        this.SOLRAuthors = sOLRAuthors;
    }

    public boolean isGetRules() {
        return getRules;
    }

    /**
     * The parameter name differs from the field, but the value lands in getRules and is read back
     * by isGetRules.
     */
    public void setGetRules( boolean loadRules) {
        this.getRules = loadRules;
    }

    public boolean isGetNBA() {
        return getNBA;
    }

    public void setGetNBA(boolean getNBA) {
        this.getNBA = getNBA;
    }

    public boolean isGetReplies() {
        return getReplies;
    }

    public void setGetReplies(boolean getReplies) {
        this.getReplies = getReplies;
    }

    public boolean isGetTelligent() {
        return getTelligent;
    }

    public void setGetTelligent(boolean getTelligent) {
        this.getTelligent = getTelligent;
    }

    public boolean isGetClusters() {
        return getClusters;
    }

    public void setGetClusters(boolean getClusters) {
        this.getClusters = getClusters;
    }

    public boolean isGetAuthors() {
        return getAuthors;
    }

    public void setGetAuthors(boolean getAuthors) {
        this.getAuthors = getAuthors;
    }

}
