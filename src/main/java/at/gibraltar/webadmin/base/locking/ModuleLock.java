package at.gibraltar.webadmin.base.locking;

import at.gibraltar.webadmin.base.modules.ModuleInfo;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.system.Debug;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Static registry of module locks, keyed by module name. Each user holds at most one lock, because
 * setLock frees that user's other locks first.
 */
public class ModuleLock {
    private static Hashtable lockedModules = new Hashtable();
    
    // sets a lock for the specified module
    public synchronized static void setLock(String moduleName, String userName) throws LockingException {
        // check, if the user had another lock
        freeLock(userName);
        
        // try to set a new lock
        findLockingConflict(moduleName, userName);
        // This is reached only if findLockingConflict threw nothing. put() replaces any expired
        // entry for the module.
        LockInfo lockInfo = new LockInfo(userName, moduleName);
        lockedModules.put(moduleName, lockInfo);
    }
    
    // removes a lock for the specified module
    public synchronized static void freeLock(String userName){
        // Removes every lock held by userName, whatever the module. A null userName matches no
        // lock.
        LockInfo lockInfo;
        Iterator iter = lockedModules.values().iterator();
        while (iter.hasNext()) {
            lockInfo = (LockInfo)iter.next();
            if (lockInfo.getUserName().equals(userName)) {
                // remove through the iterator to keep the iteration valid
                iter.remove();
            }
        }
    }
    
    // finds out, if there is already a lock for the specified module
    // if yes, the existing lock is checked
    // if no, it is checked, if there is a lock for a dependant/dependent module
    // if yes, an exception is thrown
    private final static void findLockingConflict(String moduleName, String userName) throws LockingException {
        // An existing lock on the module itself is judged by checkLock. Dependencies are
        // checked when the module has no live lock.
        if (lockedModules.containsKey(moduleName)){ // there is already a lock for it
            checkLock(moduleName, userName);
        } else { // there is no lock for it
            checkLockingDependencies(moduleName, userName);
        }
    }
    
    private final static void checkLockingDependencies(String moduleName, String userName) throws LockingException {
        // Refuses the lock while any module this one depends on, or any module depending on it,
        // holds a live lock. Both sets are gathered recursively.
        LockInfo lockInfo = null;
        HashSet dependantModules = getDependencies(moduleName);
        lockInfo = isAnyModuleLocked(dependantModules);
        if (lockInfo != null){
            // exception
            throw new LockingException("dependantModuleLocked", lockInfo);
        }
        HashSet dependentModules = getDependentModules(moduleName);
        lockInfo = isAnyModuleLocked(dependentModules);
        if (lockInfo != null){
            // exception
            throw new LockingException("dependendModuleLocked", lockInfo);
        }
    }
    
    // finds out, if any of the modules specified in modules is locked
    private static final LockInfo isAnyModuleLocked(HashSet modules){
        // Returns the first live lock found. Expired locks met on the way are removed, so this
        // call also cleans up.
        String moduleName;
        LockInfo lockInfo;
        Iterator iter = modules.iterator();
        
        while (iter.hasNext()) {
            moduleName = (String)iter.next();
            if (lockedModules.containsKey(moduleName)) {
                lockInfo = (LockInfo)lockedModules.get(moduleName);
                if (!lockInfo.hasTimedOut()) { // lock is NOT timed out -> exception
                    return lockInfo;
                } else { // lock is timed out
                    lockedModules.remove(moduleName);
                }
            }
        }
        return null;
    }
    
    private static final void checkLock(String moduleName, String userName) throws LockingException {
        LockInfo lockInfo;
        String lockedModuleName = moduleName; 
        lockInfo = (LockInfo)lockedModules.get(lockedModuleName);
        // The same user only resets the timeout. Another user's lock blocks until it has timed
        // out, and is then dropped so setLock can replace it.
        if (lockInfo.getUserName().equals(userName)){ // same user
            lockInfo.refreshLock(); // reset timeOut
        } else { // other user: check timeOut
            if (!lockInfo.hasTimedOut()){ // still in use
                throw new LockingException("moduleAlreadyLocked", lockInfo);
            } else { // timed out -> free previous lock and free resources
                lockedModules.remove(lockedModuleName);
                checkLockingDependencies(moduleName, userName);
            }
        }
    }
    
    private static final HashSet getDependentModules(String moduleName){
        try{
            // A lookup failure is logged and treated as no dependent modules, so locking goes
            // ahead.
            return ModuleInfo.getDependentModulesRec(moduleName);
        } catch(Exception e){
            ErrorLog.log(e);
            return new HashSet();
        }
    }
    
    private static final HashSet getDependencies(String moduleName){
        try{
            // A lookup failure is logged and treated as no dependencies, so locking goes ahead.
            return ModuleInfo.getDependenciesRec(moduleName);
        } catch(Exception e){
            ErrorLog.log(e);
            return new HashSet();
        }
    }
    
    public static void printLockedModules(OutputStream out){
        LockInfo lockInfo;
        Iterator iter = lockedModules.values().iterator();
        PrintWriter pw;
        // A null stream prints to the debug writer instead.
        if (out==null){
            pw = Debug.getPrintWriter();
        } else {
            pw = new PrintWriter(new BufferedOutputStream(out), true);
        }
        pw.println("-------  print locked modules:");
        while (iter.hasNext()) {
            lockInfo = (LockInfo)iter.next();
            // The locking time is printed as raw milliseconds since the epoch.
            pw.println("Module '"+lockInfo.getModuleName()+
                        "' is locked by user '"+lockInfo.getUserName()+
                        "' since '"+lockInfo.getLockingTime()+"'");
        }
        pw.println("");
    }
}
