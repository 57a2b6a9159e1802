/*
 * Base type for work run by Five9Timer: it holds the action name used in timer keys, the tenant
 * id, optional JSON parameters, and whether the task repeats at a fixed delay.
 */
package com.syratec.agentconsole.model.task;

import org.json.JSONObject;

public abstract class Five9Task {
    private String actionName;
    private Long tenantId;
    private JSONObject parameters;
    private boolean repeatable = false;

    /**
     * Leaves repeatable false, so startScheduledTask runs such a task only once.
     */
    public Five9Task(String actionName, Long tenantId, JSONObject parameters){
        this.actionName = actionName;
        this.tenantId = tenantId;
        this.parameters = parameters;
    }

    public Five9Task(boolean repeatable, String actionName, Long tenantId, JSONObject parameters){
        this.actionName = actionName;
        this.tenantId = tenantId;
        this.parameters = parameters;
        this.repeatable = repeatable;
    }

    public abstract void run() throws Exception;

    public void onCancel() {

    }

    public Long getTenantId(){
        return this.tenantId;
    }

    /**
     * Throws NullPointerException when parameters is null, which several subclasses pass.
     */
    public String getMessage(){
        return this.parameters.toString();
    }

    protected JSONObject getParameters(){
        return this.parameters;
    }

    public String getActionName(){
        return this.actionName;
    }

    public boolean isRepeatable() { return this.repeatable; }

}
