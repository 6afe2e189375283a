/*
 * Carries the lock that blocked a request and exposes its user and module to the caller.
 */
package at.gibraltar.webadmin.base.locking;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

public class LockingException extends GibraltarBaseException {
    private LockInfo conflictLock = null;
    
    public String getUser(){
        return conflictLock.getUserName();
    }
    public String getModule(){
        return conflictLock.getModuleName();
    }
    
    public String getDebugMsg(){
        return (this.getMessage() + 
                " (module '"+conflictLock.getModuleName()+
                "' by user '"+conflictLock.getUserName()+"'");
    }
    
    
    
    /**
     * conflictLock must be non-null, because it is read before being stored; the detail passed on
     * has the form "(user - module)", e.g. "(u1 - m1)".
     */
    public LockingException(String msg, LockInfo conflictLock) {
        super(msg, ("("+conflictLock.getUserName()+" - "+conflictLock.getModuleName()+")"));
        this.conflictLock = conflictLock;
    }
    
    
}
