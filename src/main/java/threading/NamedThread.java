package threading;

/**
 * A thread that carries a name for logs and thread dumps; its work is execute().
 */
public abstract class NamedThread extends Thread {
    public NamedThread(String name) {
        super(name);
    }

    @Override
    public final void run() {
        execute();
    }

    public abstract void execute();
}
