package com.syratec.agentconsole.service;

import org.json.JSONObject;

/**
 * <b>Description</b>:  Abstract clas for all runnable tasks.
 *
 */
public abstract class ACRunnable implements Runnable {


    /**
     * May be null, so subclasses must check it before use.
     */
    protected JSONObject message = null;

    public ACRunnable(JSONObject message) {
        this.message = message;
    }

}
