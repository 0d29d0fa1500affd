package cylerel.impact.userapplstatus

import android.app.Activity
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The state of the user's account application in this session: whether the application can still
 * be finished (the session sets it from the user information it receives), and whether the login
 * has finished; reset() forgets it
 * (new user, SSO reset).
 */
class UserApplicationStateManager private constructor() {

    fun interface Listener {
        fun onLoginFinished(activity: Activity, canFinishApplication: Boolean)
    }

    @Volatile
    var canFinishApplication: Boolean = false

    @Volatile
    var loginFinished: Boolean = false
        private set

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun onLoginFinished(activity: Activity) {
        loginFinished = true
        val canFinish = canFinishApplication
        for (l in listeners) {
            l.onLoginFinished(activity, canFinish)
        }
    }

    fun reset() {
        canFinishApplication = false
        loginFinished = false
    }

    companion object {
        private val instance = UserApplicationStateManager()

        @JvmStatic
        fun getInstance(): UserApplicationStateManager = instance
    }
}
