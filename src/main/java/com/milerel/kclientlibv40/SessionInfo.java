package com.milerel.kclientlibv40;

/** A SessionInfo is one critical section of the scripts (CRIT_SEC(n)): a thread that owns it may
 * enter it again, and it is free once the owner has left as many times as it entered.
**/

public class SessionInfo {
	Thread owner;
	int count;

	/**
	 * Waits up to timeout milliseconds for the section to be free or owned by the given thread.
	 */
	public synchronized boolean enter(Thread thread, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (owner != null && owner != thread) {
			long wait = end - System.currentTimeMillis();
			if (wait <= 0)
				return false;
			try {
				wait(wait);
			} catch (InterruptedException e) {
				return false;
			}
		}
		owner = thread;
		count++;
		return true;
	}

	public synchronized boolean tryEnter(Thread thread) {
		return enter(thread, 0);
	}

	/**
	 * A thread that does not own the section leaves nothing.
	 */
	public synchronized void leave(Thread thread) {
		if (owner != thread)
			return;
		if (--count == 0) {
			owner = null;
			notifyAll();
		}
	}
}
