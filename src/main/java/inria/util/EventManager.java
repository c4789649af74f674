package inria.util;

import java.util.Vector;

/**
 * One shared timer thread. registerTimer() fires handleTimerEvent() once, after the delay, on this
 * thread, and returns a token that recallTimer() takes to cancel it. Due events fire in time
 * order. Handlers may register and recall timers from inside the callback.
 */
public class EventManager extends Thread {
    private static EventManager manager = null;

    private Vector queue = new Vector();	// of Event, sorted by time
    private boolean running = true;

    private static class Event {
	long time;
	EventHandler handler;
	Object arg;
    }

    private EventManager() {
	super("EventManager");
    }

    public static synchronized EventManager shared() {
	if (manager == null)
	    manager = new EventManager();
	return manager;
    }

    public synchronized Object registerTimer(long delay, EventHandler h, Object arg) {
	Event ev = new Event();
	ev.time = System.currentTimeMillis() + delay;
	ev.handler = h;
	ev.arg = arg;
	int i = queue.size();
	while (i > 0 && ((Event)queue.elementAt(i-1)).time > ev.time)
	    i--;
	queue.insertElementAt(ev, i);
	notify();
	return ev;
    }

    // A token that has already fired or been recalled is ignored.
    public synchronized void recallTimer(Object token) {
	queue.removeElement(token);
	notify();
    }

    public synchronized void stopEventManager() {
	running = false;
	queue.removeAllElements();
	notify();
    }

    public void run() {
	while (true) {
	    Event ev;
	    long now;
	    synchronized (this) {
		while (true) {
		    if (!running)
			return;
		    now = System.currentTimeMillis();
		    if (queue.size() > 0) {
			ev = (Event)queue.elementAt(0);
			if (ev.time <= now)
			    break;
			try { wait(ev.time - now); } catch (InterruptedException e) { }
		    } else {
			try { wait(); } catch (InterruptedException e) { }
		    }
		}
		queue.removeElementAt(0);
	    }
	    // The lock is released, so the handler can register and recall timers.
	    try {
		ev.handler.handleTimerEvent(ev.arg, now);
	    } catch (RuntimeException e) {
		Logger.error(this, "timer handler failed", e);
	    }
	}
    }
}
