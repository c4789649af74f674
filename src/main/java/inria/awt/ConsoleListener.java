package inria.awt;

/**
 * Told when a popup Console is shown or hidden, and after its text is cleared.
 */
public interface ConsoleListener {
  public void shown();
  public void hidden();
  public void cleared();
}
