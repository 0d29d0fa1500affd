package cylerel.shared.app;

/** Hands a task to the UI thread (see UiExecutor). */
public class UiDispatcher {

    public static final UiDispatcher s_instance = new UiDispatcher();

    public static UiDispatcher instance() {
        return s_instance;
    }

    public void post(Runnable task) {
        UiExecutor.instance().post(task);
    }
}
