package cylerel.activity.ibkey

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import functional.Mapper
import keyerror.KeyErrorInfo
import models.WelcomeModel
import util.LogSink
import utils.TaggedLogger

/**
 * Drives one IB Key flow inside its host fragment: it puts the flow's pages into the container
 * (getContainerId) of the host, keeps the flow's model in the model registry under its model key
 * (so the model survives the recreation of the screens) and handles back and errors.
 */
abstract class IbKeyFragmentController(
    savedState: Bundle?,
    @JvmField val hostFragment: IbKeyHostFragment<*, *>,
    @JvmField val containerId: Int,
    @JvmField val args: Bundle?
) {

    /** What a back press did: whether the flow handled it, and whether the screen should then close. */
    class BackPressedResult private constructor(@JvmField val m_handled: Boolean, @JvmField val m_back: Boolean) {
        companion object {
            @JvmField val NOT_HANDLED = BackPressedResult(false, true)
            @JvmField val HANDLED_AND_BACK = BackPressedResult(true, true)
            @JvmField val HANDLED_AND_NOTBACK = BackPressedResult(true, false)
        }
    }

    /** The models of the running flows, by model key. */
    open class ModelRegistry {
        private val models = HashMap<String, Any>()

        @Synchronized
        fun get(key: String): Any? = models[key]

        @Synchronized
        fun put(key: String, model: Any?) {
            if (model == null) models.remove(key) else models[key] = model
        }

        /** The model under the key; null when there is none. */
        @Suppress("UNCHECKED_CAST")
        @Synchronized
        fun <T> obtainModel(key: String): T? = models[key] as T?

        @Synchronized
        fun getWelcomeModel(key: String): WelcomeModel {
            val model = models[key]
            if (model is WelcomeModel) return model
            return WelcomeModel().also { models[key] = it }
        }

        @Synchronized
        fun clear() = models.clear()
    }

    @JvmField val logger: LogSink = TaggedLogger(javaClass.simpleName)
    @JvmField val modelProvider: ModelRegistry = MODELS
    @JvmField val modelKey: String =
        savedState?.getString(STATE_MODEL_KEY) ?: (javaClass.name + "@" + System.identityHashCode(this))

    // ---- pages

    /** The flow's first page. */
    abstract fun createFragment(): Fragment?

    /** Called with the first page, new or restored after recreation. */
    open fun initFragment(fragment: Fragment, savedInstanceState: Bundle?) {
        bindFragment(fragment, savedInstanceState)
    }

    /** Connects a page to this controller. */
    open fun bindFragment(fragment: Fragment, savedInstanceState: Bundle?) {
    }

    /** Shows the first page, or binds the one restored in the container. */
    open fun start(savedInstanceState: Bundle?) {
        val fm = fragmentManager
        var current = fm.findFragmentById(containerId)
        if (current == null) {
            current = createFragment() ?: return
            fm.beginTransaction().add(containerId, current).commitNow()
        }
        initFragment(current, savedInstanceState)
    }

    /** Puts a page into the container, optionally on the back stack; the commit id is returned. */
    open fun showFragment(fragment: Fragment, tag: String?, addToBackStack: Boolean): Int {
        val t = fragmentManager.beginTransaction().replace(containerId, fragment, tag)
        if (addToBackStack) {
            t.addToBackStack(tag)
        }
        return t.commit()
    }

    /** Replaces the page in the container; back returns to the previous page. */
    open fun replaceFragment(fragment: Fragment, tag: String?): Int = showFragment(fragment, tag, true)

    // ---- model

    /** The flow's model (kept in the registry under modelKey). */
    open val model: Any?
        get() = currentModel()

    /** The kind of flow, for logs. */
    open val controllerType: String
        get() = javaClass.simpleName

    fun currentModel(): Any? = modelProvider.get(modelKey)

    fun registerModel(model: Any?) = modelProvider.put(modelKey, model)

    @Suppress("UNCHECKED_CAST")
    fun applyToModel(model: Any?, mapper: Mapper<*, *>?): Any? {
        if (model != null && mapper != null) {
            (mapper as Mapper<Any?, Any?>).apply(model)
        }
        return model
    }

    fun getModelKey(): String = modelKey

    fun getModelRegistry(): ModelRegistry = modelProvider

    /** The name of the flow in logs and analytics. */
    open fun getFlowName(): String = javaClass.simpleName

    open fun getTag(): String = javaClass.simpleName

    /** A controller for the title area; none by default. */
    open fun createTitleController(): Any? = null

    // ---- host

    fun getHostFragment(): IbKeyHostFragment<*, *> = hostFragment

    val fragmentManager: FragmentManager
        get() = hostFragment.childFragmentManager

    fun getContainerId(): Int = containerId

    fun getArguments(): Bundle? = args

    fun activity(): Activity? = hostFragment.activity

    // ---- lifecycle, called by the host fragment

    open fun save(savedState: Bundle) {
        savedState.putString(STATE_MODEL_KEY, modelKey)
    }

    open fun onResume() {}

    open fun clearListener() {}

    open fun onResumeGuarded() {}

    open fun onPauseGuarded() {}

    open fun onFragmentResumed() {}

    open fun onFragmentDestroyed() {}

    open fun onActivityResult(requestId: Int, resultCode: Int, data: Intent?) {}

    open fun onCreateDialog(id: Int, args: Bundle?, activity: Activity): Dialog? = null

    open fun onPrepareDialog(id: Int, dialog: Dialog, args: Bundle?) {}

    /** Back first leaves the pages put on the back stack; then the flow does not handle it. */
    open fun onBackPressed(): BackPressedResult {
        val fm = fragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
            return BackPressedResult.HANDLED_AND_NOTBACK
        }
        return BackPressedResult.NOT_HANDLED
    }

    /** Shows the error; an error the user cannot retry ends the flow when the dialog closes. */
    open fun handleError(error: KeyErrorInfo?) {
        logger.err("IB Key error in " + getFlowName() + ": " + error)
        val activity = activity()
        if (activity == null || activity.isFinishing || error == null) {
            return
        }
        val recoverable = error.isRecoverable()
        AlertDialog.Builder(activity)
            .setTitle(error.getTitle())
            .setMessage(error.getDescription())
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener {
                if (!recoverable) {
                    activity.finish()
                }
            }
            .show()
    }

    companion object {
        const val STATE_MODEL_KEY = "cylerel.ibkey.modelKey"

        @JvmField val MODELS = ModelRegistry()

        /**
         * IB Key flows are not resumed when the app starts: the IB Key SDK that would keep an
         * interrupted flow is not part of this build, so there is never one to resume.
         */
        @JvmStatic
        fun handleIbKeyStartup(activity: Activity?): Boolean = false

        /** Forgets the models of the flows (a fresh flow starts from scratch). */
        @JvmStatic
        fun clearFragmentState(context: Context?) {
            MODELS.clear()
        }
    }
}
