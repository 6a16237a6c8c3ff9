/*
 * Lets one thread at a time own a gate, waiting by polling. It starts a watcher thread that clears
 * ownership if the owning thread ends without releasing. The owner may acquire again without
 * waiting, but a single release frees the gate however many acquires came before.
 */
package com.milerel.kclientlibv40;

public class ThreadGate {
	Object lock = new Object();
	boolean held = false;
	Thread owner = null;
	Thread watcher = null;

	private void startWatcher(final Thread target) {
		/**
		 * We start a watcher thread to watch the thread that acquired the lock and release it if it ends without releasing the lock
		 */
		watcher = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					owner.join();

					synchronized (lock) {
						if (held && owner == target) {
							held = false;
							owner = null;
						}
					}
				} catch (Exception anError) {

				}
			}
		});
		watcher.start();
	}

	private void stopWatcher() {
		if (watcher != null) watcher.interrupt();
		watcher = null;
	}

	/**
	 * Returns true at once if the gate is free or already held by t. Otherwise it retries every 50
	 * ms until it succeeds or timeout ms pass; a timeout of zero or less waits without limit. A
	 * watcher starts only when the gate was free.
	 */
	boolean acquire(Thread t, long timeout) {
		boolean result = false;

		synchronized (lock) {
			if (held && owner != t) result = false;
			else {
				if (!held) startWatcher(t);
				held = true;
				owner = t;
				return true;
			}
		}

		long started, end;
		started = CUtil.uptimeMillis();

		end = CUtil.uptimeMillis();
		while (timeout <= 0 || ((end - started) < timeout)) {
			synchronized (lock) {
				if (held && owner != t) result = false;
				else {
					if (!held) startWatcher(t);
					held = true;
					owner = t;
					return true;
				}
			}

			// Wait a little
			CUtil.sleepMillis(50);
			if (timeout > 0) end = CUtil.uptimeMillis();
		}
		return result;
	}

	boolean isHeldByOther(Thread t) {
		synchronized (lock) {
			if (held && owner != t) return true;
			else return false;
		}
	}

	/**
	 * Calls from threads other than the owner do nothing; for the owner, interrupting the watcher
	 * ends its wait on the thread.
	 */
	void release(Thread t) {
		synchronized (lock) {
			if (held && owner == t) {
				if (held) stopWatcher();
				held = false;
				owner = null;
			}
		}
	}
}
