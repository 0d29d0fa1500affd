package tasks;

/**
 * A task with a name, for logs and thread names.
 */
public abstract class NamedTask implements Runnable {
    public final String name;

    public NamedTask(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "NamedTask[" + name + "]";
    }
}
