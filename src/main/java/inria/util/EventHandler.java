package inria.util;

/**
 * Called by the EventManager when a timer registered with registerTimer() is due.
 * arg is the object given to registerTimer(), time the firing time in ms.
 */
public interface EventHandler {
    public void handleTimerEvent(Object arg, long time);
}
