package com.lanvebex.fcs.syncserver.lock;

/**
 * A LockToken is shared by a set of ressources to gives ownership access
 * to the first thread which requested it
 */
class LockToken
{

    private Thread lockOwner = null;
    private int lockCount = 0;

    /**
     * Reentrant: the owner may take the lock again, and each take needs a matching unlock.
     */
    public synchronized boolean tryGetLock()
    {
        if(lockOwner == null)
        {
            lockOwner = Thread.currentThread();
            lockCount = 1;
            return true;
        } else
        if(lockOwner == Thread.currentThread())
        {
            lockCount++;
            return true;
        } else
        {
            return false;
        }
    }

    synchronized void lock()
    {
        while(!tryGetLock())
        {
            try
            {
                // Waits for the notifyAll in unlock; an interrupt is swallowed and the loop simply
                // retries.
                wait();
            }
            catch(Exception exception) { }
        }
    }

    synchronized void unlock()
    {
        // An unlock from a thread that does not own the lock does nothing.
        if(lockOwner == Thread.currentThread())
        {
            lockCount--;
            if(lockCount <= 0)
                lockOwner = null;
            notifyAll();
        }
    }
}
