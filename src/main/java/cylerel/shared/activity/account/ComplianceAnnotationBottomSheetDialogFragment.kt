/*
 * Renders a compliance annotation response in a bottom sheet: title, descriptions, an item table,
 * a timeline and a learn-more action. newInstance stores the inputs in the arguments, and onCreate
 * passes those arguments to a SavedStateViewModelFactory. Once onCreateViewGuarded binds the
 * views, onViewCreated fills texts and adapters once from the current state. It then keeps table
 * and timeline visibility in step with the state while the fragment is resumed. Learn-more taps
 * and dismissal both call into the view model.
 */
package cylerel.shared.activity.account

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import compliance.annotation.ComplianceAnnotationViewModel
import compliance.annotation.ComplianceDetailAdapter
import compliance.annotation.ComplianceItemAdapter
import control.ControlFlags
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import cylerel.shared.ui.component.LinkTextView
import cylerel.shared.util.BaseUIUtil
import z9.ComplianceAnnotationData
import resources.LayoutIds
import res.StringIds
import resources.ViewIds
import utils.ActivityTitleHelper

class ComplianceAnnotationBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    companion object {
        const val TAG = "ComplianceAnnotationBottomSheetDialogFragment"
        const val STRUCTURED_PROPERTY_RESPONSE_KEY = "STRUCTURED_PROPERTY_RESPONSE_KEY"
        const val STRUCTURED_PROPERTY_KEY = "STRUCTURED_PROPERTY_KEY"
        const val SCREEN_KEY = "SCREEN_KEY"

        /**
         * The keys written here become the default values of the view model's SavedStateHandle
         * through the factory in onCreate.
         */
        fun newInstance(
            structuredPropertyResponse: ComplianceAnnotationData,
            screen: String,
            structuredProperty: String
        ): ComplianceAnnotationBottomSheetDialogFragment {
            val fragment = ComplianceAnnotationBottomSheetDialogFragment()
            fragment.arguments = Bundle().apply {
                putParcelable(STRUCTURED_PROPERTY_RESPONSE_KEY, structuredPropertyResponse)
                putString(SCREEN_KEY, screen)
                putString(STRUCTURED_PROPERTY_KEY, structuredProperty)
            }
            return fragment
        }
    }

    private lateinit var viewModel: ComplianceAnnotationViewModel

    private lateinit var tvTitle: TextView
    private lateinit var tvTopDesc: TextView

    private lateinit var tvTableTitle: TextView
    private lateinit var rvTable: RecyclerView

    private lateinit var tvBottomDescTitle: TextView
    private lateinit var tvBottomDesc: TextView

    private lateinit var tvTimelineTitle: TextView
    private lateinit var rvTimeline: RecyclerView

    private lateinit var btnLearnMore: Button
    private lateinit var tvBottomDescLearnMore: LinkTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the provider to this fragment keeps one view model across configuration changes.
        val vmFactory = SavedStateViewModelFactory(requireActivity().application, this, arguments)
        viewModel = ViewModelProvider(this, vmFactory).get(ComplianceAnnotationViewModel::class.java)
    }

    /**
     * Only binds views; content is filled in onViewCreated, after every lateinit view is set.
     */
    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(LayoutIds.bottom_sheet_compliance, container, false)

        tvTitle = v.findViewById(ViewIds.tv_title)
        tvTopDesc = v.findViewById(ViewIds.tv_top_desc)

        tvTableTitle = v.findViewById(ViewIds.tv_table_title)
        rvTable = v.findViewById(ViewIds.rv_table)

        tvBottomDescTitle = v.findViewById(ViewIds.tv_bottom_desc_title)
        tvBottomDesc = v.findViewById(ViewIds.tv_bottom_desc)
        btnLearnMore = v.findViewById(ViewIds.btn_learn_more)

        tvTimelineTitle = v.findViewById(ViewIds.tv_timeline_title)
        rvTimeline = v.findViewById(ViewIds.rv_timeline)
        tvBottomDescLearnMore = v.findViewById(ViewIds.tv_bottom_desc_learn_more)

        return v
    }

    /**
     * Runs on every dismissal, including the dismiss() that follows a learn-more tap, and calls
     * the view model before the dialog finishes closing.
     */
    override fun onDismiss(dialog: DialogInterface) {
        viewModel.requestPreview()
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // renderStatic must come first: it sets texts and adapters, and renderDynamic only toggles
        // visibility of views it filled.
        renderStatic()
        renderDynamic()

        ActivityTitleHelper().applyTo(this, view.findViewById(ViewIds.ll_root))
    }

    /**
     * Reads the state value once, so later emissions never change texts or adapters. A null text
     * hides its view. rvTable and the timeline views get their visibility from renderDynamic
     * instead.
     */
    private fun renderStatic() {
        val state = viewModel.state.value
        with(state.response) {
            if (title != null) {
                tvTitle.text = title
                tvTitle.visibility = View.VISIBLE
            } else {
                tvTitle.visibility = View.GONE
            }
            if (topDescription != null) {
                tvTopDesc.text = topDescription
                tvTopDesc.visibility = View.VISIBLE
            } else {
                tvTopDesc.visibility = View.GONE
            }

            if (tableTitle != null) {
                tvTableTitle.text = tableTitle
                tvTableTitle.visibility = View.VISIBLE
            } else {
                tvTableTitle.visibility = View.GONE
            }
            if (tableItems != null) {
                val adapter = ComplianceItemAdapter()
                rvTable.adapter = adapter
                adapter.submitList(tableItems)
            }

            if (bottomDescTitle != null) {
                tvBottomDescTitle.text = bottomDescTitle
                tvBottomDescTitle.visibility = View.VISIBLE
            } else {
                tvBottomDescTitle.visibility = View.GONE
            }
            tvBottomDesc.visibility = if (bottomDesc != null) View.VISIBLE else View.GONE
            if (bottomDesc != null) tvBottomDesc.text = Html.fromHtml(bottomDesc)
            // The separate button is only used when there is no description to attach the link to
            val shouldButtonBeVisible = learnMoreLink != null && bottomDesc == null
            // With a link and no bottomDesc the button shows. With both, the button hides and the
            // link goes to tvBottomDescLearnMore. With no link, neither shows.
            btnLearnMore.visibility = if (shouldButtonBeVisible) View.VISIBLE else View.GONE
            if (shouldButtonBeVisible) {
                btnLearnMore.setOnClickListener {
                    viewModel.acknowledgeLearnMore()
                    dismiss()
                }
            }

            if (learnMoreLink != null && bottomDesc != null) {
                setupDescriptionWithClickableLearnMore(bottomDesc)
            }

            // Only the text is set here; the title's visibility follows timelineTitle in
            // renderDynamic.
            if (timelineTitle != null) {
                tvTimelineTitle.text = timelineTitle
            }

            if (timelineItems != null) {
                val adapter = ComplianceDetailAdapter()
                rvTimeline.adapter = adapter
                adapter.submitList(timelineItems)
            }
        }
    }

    private fun setupDescriptionWithClickableLearnMore(description: String) {
        // ControlFlags can hide the learn-more link, but the description below still gets
        // clickable links.
        tvBottomDescLearnMore.visibility = if (ControlFlags.isLearnMoreLinkHidden()) View.GONE else View.VISIBLE
        // The anchor has an empty href. The SPANNABLE buffer type keeps the parsed link span on
        // the text.
        tvBottomDescLearnMore.setText(
            BaseUIUtil.parseHtml("<a href=\"\">${getString(StringIds.learn_more)}</a>"),
            TextView.BufferType.SPANNABLE
        )
        // Matches the separate button: acknowledge, then close, which also triggers requestPreview
        // through onDismiss.
        tvBottomDescLearnMore.linkClickCallback({
            viewModel.acknowledgeLearnMore()
            dismiss()
        }, true)

        tvBottomDesc.text = Html.fromHtml(description)
        // LinkMovementMethod makes anchors in the description respond to taps. The transparent
        // highlight stops a colored background flashing on the tapped link.
        tvBottomDesc.movementMethod = LinkMovementMethod.getInstance()
        tvBottomDesc.highlightColor = Color.TRANSPARENT
    }

    private fun renderDynamic() {
        // Collection suspends while the fragment is not resumed and ends when the lifecycle scope
        // is cancelled.
        lifecycleScope.launchWhenResumed {
            viewModel.state.collect { state ->
                with(state.response) {
                    // A null tableItems hides the table; renderStatic attached no adapter in that
                    // case.
                    rvTable.visibility = if (tableItems != null) View.VISIBLE else View.GONE

                    tvTimelineTitle.visibility = if (timelineTitle != null) View.VISIBLE else View.GONE
                    rvTimeline.visibility = if (timelineItems != null) View.VISIBLE else View.GONE
                }
            }
        }
    }
}
