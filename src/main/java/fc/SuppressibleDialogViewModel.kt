/*
 * Builds the dialog's state once from the config kept in the SavedStateHandle, with the platform
 * OK and Cancel texts as fallbacks. The checkbox choice goes to both the handle and the state, so
 * it survives the ViewModel being recreated. A click puts a Result into the state, where it stays
 * until clearResult is called.
 */
package fc

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import cylerel.shared.persistent.PersistentStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import strings.ResourceStrings

/**
 * State of a suppressible dialog. OK with "never show again" checked keeps the dialog's key as
 * shown in the app's storage, so showIfNeeded skips it from then on.
 */
class SuppressibleDialogViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * Null when no config was saved; then the title and message are null and OK stores no key.
     */
    private val config: SuppressibleDialogConfig? = savedStateHandle.get<SuppressibleDialogConfig>(PARAMS_KEY)

    private val mutableState = MutableStateFlow(
        SuppressibleDialogState(
            title = config?.title,
            description = config?.message,
            okText = config?.positiveButtonText ?: ResourceStrings.getString(android.R.string.ok),
            cancelText = config?.negativeButtonText ?: ResourceStrings.getString(android.R.string.cancel),
            neverShowAgain = savedStateHandle.get<Boolean>(NEVER_SHOW_AGAIN_KEY) ?: false
        )
    )

    val state: StateFlow<SuppressibleDialogState> = mutableState

    fun onNeverShowAgainChanged(checked: Boolean) {
        // Saving to the handle lets a recreated ViewModel restore the checkbox from
        // NEVER_SHOW_AGAIN_KEY.
        savedStateHandle[NEVER_SHOW_AGAIN_KEY] = checked
        mutableState.value = mutableState.value.copy(neverShowAgain = checked)
    }

    fun onOkClicked() {
        val key = config?.suppressionKey
        // The key is stored only when the box is checked and a config exists; with no store
        // instance, nothing is saved.
        if (mutableState.value.neverShowAgain && key != null) {
            PersistentStore.Current.instance?.markDialogShown(key)
        }
        mutableState.value = mutableState.value.copy(result = SuppressibleDialogState.Result(RESULT_CODE_OK))
    }

    fun onCancelClicked() {
        mutableState.value = mutableState.value.copy(result = SuppressibleDialogState.Result(RESULT_CODE_CANCEL))
    }

    /**
     * The collector calls this after acting on a result, so that result is not handled twice.
     */
    fun clearResult() {
        mutableState.value = mutableState.value.copy(result = null)
    }

    private companion object {
        const val PARAMS_KEY = "SUPPRESSIBLE_DIALOG_FRAGMENT_PARAMS"
        const val NEVER_SHOW_AGAIN_KEY = "NEVER_SHOW_AGAIN"
        const val RESULT_CODE_OK = 1
        const val RESULT_CODE_CANCEL = 0
    }
}
