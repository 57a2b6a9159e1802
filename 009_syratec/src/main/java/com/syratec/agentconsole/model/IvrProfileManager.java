/*
 * Singleton whose instance the JVM creates once, through class initialization of the holder, on
 * the first getInstance call. It delegates lookups to IvrProfileRetrievalImpl, and when no profile
 * is found the lookup's null result counts as chat disabled.
 */
package com.syratec.agentconsole.model;

public final class IvrProfileManager {
    private IIvrProfileRetrieval ivrProfileImpl = new IvrProfileRetrievalImpl();

    private IvrProfileManager() {
    }

    private static class SingletonHolder {
        public static final IvrProfileManager INSTANCE = new IvrProfileManager();
    }

    public static IvrProfileManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private IvrProfile getIvrProfile(Long tenantId, Long profileId) {
        return ivrProfileImpl.getIvrProfile(tenantId, profileId);
    }

    public boolean isIvrProfileEnabled4Chat(Long tenantId, Long profileId) {
        IvrProfile ivrProfile = getIvrProfile(tenantId, profileId);
        return (ivrProfile != null && ivrProfile.isUseIvr4Chat());
    }

}
