package com.galnotro.common.web;

import java.security.Principal;
import java.util.Map;

/**
* Web-tier session context
*/
public class SessionContext {
    /**
     * Each field is a ThreadLocal, so one shared instance holds separate values per request
     * thread. Values stay until set to null, as Dispatcher does after each request.
     */
    private ThreadLocal<Principal> principal;
    private ThreadLocal<Map<Object, Object>> state;
    private ThreadLocal<String> remote;
    
    /**
     * Session attribute holding the per-session state map that Dispatcher binds to this context.
     */
    public static final String SESSION_KEY =
        "com.galnotro.common.web.SessionContext.sessionState";
    
    public SessionContext() {
        principal = new ThreadLocal<Principal>();
        state = new ThreadLocal<Map<Object, Object>>();
        remote = new ThreadLocal<String>();
    }
    
    /**
    * Get the current caller principal
    * @return principal of the current caller
    */
    public Principal getCallerPrincipal() {
        return principal.get();
    }
    
    /**
    * Set the caller principal
    */
    public void setCallerPrincipal(Principal caller) {
        principal.set(caller);
    }
    
    /**
    * Get the current session state
    * @return current session state
    */
    public Map<Object, Object> getSessionState() {
        // Null on a thread where nothing was set, such as outside a dispatched request.
        return state.get();
    }
    
    /**
    * Set the current session state
    */
    public void setSessionState(Map<Object, Object> sessState) {
        state.set(sessState);
    }
    
    /**
    * Set the IP address of the current remote client
    * @param address of the remote client
    */
    public void setRemoteAddress(String address) {
        remote.set(address);
    }
    
    /**
    * Get the remote client IP address
    * @return client IP address
    */
    public String getRemoteAddress() {
        return remote.get();
    }
}
