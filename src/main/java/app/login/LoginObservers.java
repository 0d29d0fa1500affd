package app.login;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import login.LoginInfo;

/** Whoever wants to be told of each completed login (its LoginInfo); the login flow tells them through dispatcher(). */
public final class LoginObservers {

    /** Told of a completed login. */
    public interface Observer {
        void onLogin(LoginInfo info);
    }

    private static final LoginObservers s_instance = new LoginObservers();

    private final List<Observer> m_observers = new CopyOnWriteArrayList<>();
    private final Observer m_dispatcher = info -> {
        for (Observer observer : m_observers) {
            observer.onLogin(info);
        }
    };

    private LoginObservers() {
    }

    public static LoginObservers getInstance() {
        return s_instance;
    }

    public void add(Observer observer) {
        m_observers.add(observer);
    }

    public void remove(Observer observer) {
        m_observers.remove(observer);
    }

    /** Passes each call on to every observer. */
    public Observer dispatcher() {
        return m_dispatcher;
    }
}
