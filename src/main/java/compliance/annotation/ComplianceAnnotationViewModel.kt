/*
 * Holds the state of a compliance annotation built from saved arguments and reports user actions
 * on it to the quote service from Control. acknowledgeLearnMore sets the learn-more flag, and
 * requestPreview reads that flag to decide whether a close is reported.
 */
package compliance.annotation

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import control.Control

import cylerel.shared.util.TrackingUtil

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import z9.ComplianceAnnotationData

class ComplianceAnnotationViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val mutableState : MutableStateFlow<ComplianceAnnotationViewState>

    val state: StateFlow<ComplianceAnnotationViewState>

    init {
        // A missing response becomes an empty ComplianceAnnotationData, so response is never null;
        // screen and structuredProperty may stay null and are passed on as null.
        val response = savedStateHandle.get<ComplianceAnnotationData>(
            "STRUCTURED_PROPERTY_RESPONSE_KEY"
        ) ?: ComplianceAnnotationData()
        val screen = savedStateHandle.get<String>("SCREEN_KEY")
        val structuredProperty = savedStateHandle.get<String>("STRUCTURED_PROPERTY_KEY")

        mutableState = MutableStateFlow(ComplianceAnnotationViewState(false, response, screen, structuredProperty))
        state = mutableState
    }

    fun requestPreview() {
        // Skips the close report once acknowledgeLearnMore has run.
        if (!mutableState.value.isLearnMoreClicked) {
            Control.getInstance().quoteService.onAnnotationClosed(mutableState.value.screen, mutableState.value.structuredProperty)
        }
    }

    fun acknowledgeLearnMore() {
        Control.getInstance().quoteService.onLearnMoreClicked(mutableState.value.screen, mutableState.value.structuredProperty)

        // The link is reported and opened only when the response carries a URL; the click itself
        // is always reported first.
        mutableState.value.response.learnMoreUrl?.let {
            Control.getInstance().quoteService.onLearnMoreLinkOpened(it)
            TrackingUtil.openLink(it, mutableState.value.response.learnMoreTitle)
        }

        mutableState.value.isLearnMoreClicked = true
    }
}
