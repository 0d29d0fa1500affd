/*
 * Shows a dialog that the back key and outside touches cannot cancel, with a title, a description,
 * a "never show again" checkbox and OK/Cancel buttons, unless its suppression key is already
 * marked suppressed in the persistent store. showIfNeeded checks the store and the tag, and
 * newInstance packs the config and the caller's extra bundle into the arguments. A view model
 * built from those arguments receives every click and checkbox change. Its state is collected
 * while the view is started and is drawn by render, which posts any result and then dismisses the
 * dialog.
 */
package utils.suppressible

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import fc.SuppressibleDialogConfig
import fc.SuppressibleDialogState
import fc.SuppressibleDialogViewModel
import cylerel.shared.activity.launcher.BaseDialogFragment
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.broker.AppServices
import resources.LayoutIds
import resources.ViewIds

class SuppressibleDialogFragment: BaseDialogFragment() {
    private lateinit var suppressibleDialogFragmentParams: SuppressibleDialogConfig
    private lateinit var tvTitle: TextView
    private lateinit var tvDesc: TextView
    private lateinit var cbNeverShowAgain: CheckBox
    private lateinit var tvCancel: TextView
    private lateinit var tvOk: TextView
    private lateinit var viewModel: SuppressibleDialogViewModel

    private fun assignViewReferences(view: View) {
        tvTitle = view.findViewById(ViewIds.titleText)
        tvDesc = view.findViewById(ViewIds.descriptionText)
        cbNeverShowAgain = view.findViewById(ViewIds.neverShowAgainCheckBox)
        tvCancel = view.findViewById(ViewIds.cancelButton)
        tvOk = view.findViewById(ViewIds.okButton)
    }
    /**
     * The `?: return` inside the inline let returns from render itself, so a fragment without a
     * tag posts nothing and leaves its views untouched.
     */
    private fun render(state: SuppressibleDialogState) {
        state.result?.let {
            val tag = tag ?: return

            // The result key is the fragment's tag, so a listener must register under the same tag
            // that was passed to showIfNeeded. The caller's extra bundle is echoed back unchanged.
            parentFragmentManager.setFragmentResult(
                tag,
                bundleOf(
                    SUPPRESSIBLE_DIALOG_FRAGMENT_RESULT_CODE to it.resultCode
                ).also { result ->
                    result.putBundle(EXTRA, arguments?.getBundle(EXTRA))
                }
            )
            // Clearing the result before dismissing keeps a re-collection of the same state, after
            // the view starts again, from posting the result a second time.
            viewModel.clearResult()
            this.dismiss()
        }

        tvTitle.text = state.title
        tvDesc.text = state.description
        cbNeverShowAgain.isChecked = state.neverShowAgain
        // While "never show again" is checked, Cancel is hidden and OK is the only way to close
        // the dialog.
        tvCancel.visibility = if (state.neverShowAgain) View.GONE else View.VISIBLE
        tvCancel.text = state.cancelText
        tvOk.text = state.okText
    }

    companion object {
        const val SUPPRESSIBLE_DIALOG_FRAGMENT_PARAMS = "SUPPRESSIBLE_DIALOG_FRAGMENT_PARAMS"
        const val SUPPRESSIBLE_DIALOG_FRAGMENT_RESULT_CODE = "SUPPRESSIBLE_DIALOG_FRAGMENT_RESULT_CODE"
        const val RESULT_CODE_OK = 1
        const val RESULT_CODE_CANCEL = 0
        const val EXTRA = "EXTRA"

        fun newInstance(params: SuppressibleDialogConfig, bundle: Bundle?): SuppressibleDialogFragment {
            return SuppressibleDialogFragment().apply {
                // The extra bundle may be null, and it is still stored under EXTRA.
                arguments = bundleOf(SUPPRESSIBLE_DIALOG_FRAGMENT_PARAMS to params).also {
                    it.putBundle(EXTRA, bundle)
                }
            }
        }

        fun showIfNeeded(
            fragmentManager: FragmentManager,
            params: SuppressibleDialogConfig,
            fragmentTag: String,
            bundle: Bundle? = null,
        ): Boolean {
            // Returns true when the dialog is shown or a dialog with that tag already exists, and
            // false when the key is suppressed and nothing is shown.
            if (!AppServices.getPersistentStore().isSuppressed(params.suppressionKey)) {
                // This check avoids stacking a second copy under the same tag, for example after a
                // repeated call.
                if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
                    newInstance(params, bundle)
                        .show(fragmentManager, fragmentTag)
                }
                return true
            } else {
                return false
            }
        }
    }

    override fun logPrefix() = "Suppressible Dialog"

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Passing the arguments as default args makes the config available to the view model's
        // saved state.
        val factory = SavedStateViewModelFactory(requireActivity().application, this, arguments)
        viewModel = ViewModelProvider(this, factory)[SuppressibleDialogViewModel::class.java]

        // newInstance always sets this key, so the exception only fires for instances created some
        // other way.
        val params: SuppressibleDialogConfig = arguments?.getParcelable(SUPPRESSIBLE_DIALOG_FRAGMENT_PARAMS) ?:
                        throw RuntimeException("SuppressibleDialogFragmentParams must be provided!")

        suppressibleDialogFragmentParams = params
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.suppressibleDialog, container, false)
    }

    override fun onStart() {
        super.onStart()

        val dx = this.dialog
        if (dx != null) {
            // Prevent the dialog from being dismissed on outside touches or back press.
            dx.setCancelable(false)
            dx.setCanceledOnTouchOutside(false)

            val window = dx.window
            // Full width and content height are applied in onStart, where the dialog's window
            // exists.
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        assignViewReferences(view)

        // The optional colour is converted with toInt and applied only to the OK button.
        suppressibleDialogFragmentParams.textColor?.let { color ->
            tvOk.setTextColor(color.toInt())
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops whenever the view drops below STARTED and restarts with the current
            // state when the view starts again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collectLatest { render(it) }
            }
        }

        tvOk.setOnClickListener { viewModel.onOkClicked() }
        tvCancel.setOnClickListener { viewModel.onCancelClicked() }
        cbNeverShowAgain.setOnCheckedChangeListener { _, isChecked ->
            viewModel.onNeverShowAgainChanged(isChecked)
        }
    }
}
