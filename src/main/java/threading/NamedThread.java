package threading;

/**
 * A thread that carries a name for logs and thread dumps.
 */
public class NamedThread extends Thread {
    public NamedThread(String name) {
        super(name);
    }

    public NamedThread(String name, Runnable target) {
        super(target, name);
    }
}
