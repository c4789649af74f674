/*
 * Tests the shared EventManager timer. Handlers fire once each in order of due time, with equal
 * times in registration order. Recalled timers never fire, and recalling one twice or after it
 * fired has no effect. A callback may register and recall timers from inside the timer thread.
 */
package inria.util;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class EventManagerTest {

    /**
     * Starts the shared instance only if it is not yet running, as a daemon so it cannot keep the
     * JVM alive after the tests.
     */
    static EventManager timer() {
	EventManager t = EventManager.shared();
	if (!t.isAlive()) {
	    t.setDaemon(true);
	    t.start();
	}
	return t;
    }

    // Records the args it is called with; "reg" registers "inner" and recalls "dead" from
    // inside the callback.
    static class Rec implements EventHandler {
	Vector got = new Vector();
	Object dead;
	/**
	 * Synchronized with notifyAll so await wakes as soon as an event is recorded.
	 */
	public synchronized void handleTimerEvent(Object arg, long time) {
	    got.addElement(arg);
	    if ("reg".equals(arg)) {
		timer().registerTimer(0, this, "inner");
		timer().recallTimer(dead);
	    }
	    notifyAll();
	}
	/**
	 * Waits at most three seconds and returns quietly on timeout, leaving the caller's assertion
	 * to fail.
	 */
	synchronized void await(int n) throws InterruptedException {
	    long end = System.currentTimeMillis() + 3000;
	    while (got.size() < n && System.currentTimeMillis() < end)
		wait(50);
	}
    }

    @Test
    public void firesOnceInTimeOrderAndRecalls() throws Exception {
	EventManager t = timer();
	Rec r = new Rec();
	t.registerTimer(150, r, "c");
	t.registerTimer(50, r, "a");
	t.registerTimer(50, r, "b");	// same time: after "a"
	Object gone = t.registerTimer(80, r, "x");
	t.recallTimer(gone);
	r.await(3);
	// Waits past x's 80 ms due time, so a recall that did not take would show up as an extra
	// entry.
	Thread.sleep(200);
	assertEquals("[a, b, c]", r.got.toString());
	t.recallTimer(gone);		// already recalled
    }

    @Test
    public void reentrantFromCallback() throws Exception {
	EventManager t = timer();
	Rec r = new Rec();
	Object fired = t.registerTimer(0, r, "first");
	r.await(1);
	t.recallTimer(fired);		// already fired: nothing happens
	r.dead = t.registerTimer(300, r, "dead");
	// At 10 ms the reg callback adds inner and recalls dead, which was due at 300 ms; the 400 ms
	// sleep passes that time.
	t.registerTimer(10, r, "reg");
	r.await(3);
	Thread.sleep(400);
	assertEquals("[first, reg, inner]", r.got.toString());
    }
}
