/*
 * Pairs a back-press action name with a Type; the one-argument constructor uses NORMAL, and both
 * fields are final.
 */
package cylerel.activity.webdrv;

public class BackPressMessage {
  public enum Type {
    NORMAL,
    DONT_WAIT_RESPONSE
  }

  public final String action;
  public final Type type;

  public BackPressMessage(String action) {
    this(action, Type.NORMAL);
  }

  public BackPressMessage(String action, Type type) {
    this.action = action;
    this.type = type;
  }

  public String getAction() {
    return action;
  }

  public Type getType() {
    return type;
  }
}
