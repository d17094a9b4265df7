package wrapper;

/**
 * A game that the launcher runs inside its own MIDlet: the same life cycle as a MIDlet, without
 * being one.
 */
public interface Wrapped {
    public void startApp();

    public void pauseApp();

    public void destroyApp(boolean unconditional);
}
