/*
 * Records which user locks which module and when, with a ten-minute expiry that ModuleLock checks
 * and refreshLock restarts.
 */
package at.gibraltar.webadmin.base.locking;

public class LockInfo{
    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    private final long TIMEOUT = 10*(60*1000); //10 min.
    private String userName = null;
    private String lockedModule = null;
    private long lockingTime = -1; // in millisec
    
    public String getUserName(){
        return userName;
    }
    public String getModuleName(){
        return lockedModule;
    }
    public long getLockingTime(){
        return lockingTime;
    }
    
    // refresh TIMEOUT
    public void refreshLock(){
        lockingTime = System.currentTimeMillis();
    }
    
    /**
     * Expired only when strictly more than TIMEOUT has passed: locked at t, still live at
     * t+600000, timed out at t+600001.
     */
    public boolean hasTimedOut(){
        return ((lockingTime+TIMEOUT) < System.currentTimeMillis());
    }
    
    public LockInfo(String userName, String lockedModule) {
        this.lockedModule = lockedModule;
        this.userName = userName;
        this.lockingTime = System.currentTimeMillis();
    }
}
