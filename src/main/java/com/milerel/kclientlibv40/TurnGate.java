package com.milerel.kclientlibv40;

/** The TurnGate class is used to serialize access to a shared resource.  Typically there will be only one
    TurnGate for a shared resource and all accessing threads will have to "go through" that TurnGate
as "turns" are acquired and released.
*/
public class TurnGate {

	/**
	 * arrived numbers each caller; released is the number whose turn it is, so turns run in
	 * arrival order.
	 */
	private int arrived, released;

	/**
	 * Blocks until every earlier caller has called release; each await must be paired with exactly
	 * one release.
	 */
	public synchronized void await() throws InterruptedException {
		int sequence = (arrived++);
		while (sequence != released) wait();
	}

	public synchronized void release() {
		++released;
		// notifyAll is needed because only the waiter holding the next sequence number may
		// proceed.
		notifyAll();
	}
}
