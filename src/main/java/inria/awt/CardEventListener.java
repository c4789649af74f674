package inria.awt;

/**
 * Told by a CardPanel about tab switches. switchable() can veto a switch before it happens;
 * switched() is called after the card is shown. index is the value addCard() returned.
 */
public interface CardEventListener {
  public boolean switchable(int index);
  public void switched(int index);
}
