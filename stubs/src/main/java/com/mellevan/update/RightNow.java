// Stand-in for the help desk's SOAP client: records each call it is asked to make.
package com.mellevan.update;

import java.util.ArrayList;
import java.util.List;

public class RightNow {

    /** One call made: the operation with the endpoint and user it was made for. */
    public static final class Call {
        public final String endpoint;
        public final String username;
        public final String operation;
        public final Long rightNowId;
        public final long incidentId;
        public final String note;

        Call(String endpoint, String username, String operation, Long rightNowId, long incidentId, String note) {
            this.endpoint = endpoint;
            this.username = username;
            this.operation = operation;
            this.rightNowId = rightNowId;
            this.incidentId = incidentId;
            this.note = note;
        }
    }

    private static final List<Call> CALLS = new ArrayList<>();

    private final String endpoint;
    private final String username;

    public RightNow(String endpoint, String username, String password) {
        this.endpoint = endpoint;
        this.username = username;
    }

    /** Assigns the incident to the help desk agent and adds the note. */
    public void updateIncident(Long rightNowId, long incidentId, String note) {
        record(new Call(endpoint, username, "updateIncident", rightNowId, incidentId, note));
    }

    /** Puts the incident back into the help desk's queue. */
    public void setIncidentBackToQueue(long incidentId) {
        record(new Call(endpoint, username, "setIncidentBackToQueue", null, incidentId, null));
    }

    /** The calls made so far, oldest first. */
    public static List<Call> getCalls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    private static void record(Call call) {
        synchronized (CALLS) {
            CALLS.add(call);
        }
    }
}
