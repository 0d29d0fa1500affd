/*
 * A contract details section that shows a clarification built from the contract's raw event
 * summary. It asks market data only for the raw event summary field. A helper bound to the
 * inflated view then shows or hides the clarification on each record update. The origin given to
 * the helper depends on whether the contract id is a portfolio position and where the section is
 * placed. Only the main contract page and a position bottom sheet show anything.
 */
package cylerel.impact.contractdetails3.sections

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import clarification.ContractClarificationLogic
import control.Record
import crypto.ContractClarificationOrigin
import cylerel.app.R
import cylerel.impact.contractdetails3.config.ContractDetails3SectionDescriptor
import cylerel.shared.activity.base.BaseSubscription
import fields.FieldIds
import fields.FieldSet
import portfolio.PortfolioPositionUtils
import util.StringUtils

class ContractDetails3ClarificationFragment : BaseContractDetailsFragment<BaseSubscription>() {

    private var contractClarificationLogic : ContractClarificationLogic? = null

    override fun loggerName(): String {
        return "ContractDetails3ClarificationFragment"
    }

    override fun mktDataFlags(): FieldSet {
        return FieldSet(FieldIds.RAW_EVENT_SUMMARY)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        // A new helper is built for each view and bound to the container inside it. It lives until
        // onDestroyViewGuarded releases it.
        contractClarificationLogic = ContractClarificationLogic(
            view,
            R.id.cd_contract_clarification_container
        )
        return view
    }

    override fun onDestroyViewGuarded() {
        // The helper is destroyed and cleared before the base teardown, so record updates arriving
        // afterwards do nothing.
        contractClarificationLogic?.destroy()
        contractClarificationLogic = null
        super.onDestroyViewGuarded()
    }

    override fun updateUiFromRecord(rec: Record) {
        val rawEventSummary = rec.rawEventSummary()
        val isPositionSection = PortfolioPositionUtils.isPosition(rec.contractId())
        val contractClarificationOrigin = getContractClarificationOrigin(
            isPositionSection = isPositionSection,
            sectionPosition = sectionData()?.sectionPosition()
        )
        // Both a non-empty summary and a known origin are required, otherwise the clarification is
        // hidden. For example, a position shown on the main page gets no origin and stays hidden.
        if (StringUtils.isNotEmpty(rawEventSummary) && contractClarificationOrigin != null) {
            contractClarificationLogic?.show(rawEventSummary!!, contractClarificationOrigin)
        } else {
            contractClarificationLogic?.hide()
        }
    }

    /**
     * A non-position at MAIN gives CONTRACT, and a position in BOTTOM_SHEET gives POSITION. Every
     * other combination, including a null section position, gives null.
     */
    private fun getContractClarificationOrigin(
        isPositionSection: Boolean,
        sectionPosition: ContractDetails3SectionDescriptor.SectionPosition?
    ): ContractClarificationOrigin? {

        val isCdMainPage = !isPositionSection && sectionPosition == ContractDetails3SectionDescriptor.SectionPosition.MAIN
        if (isCdMainPage) {
            return ContractClarificationOrigin.CONTRACT
        }

        val isPtBottomSheet = isPositionSection && sectionPosition == ContractDetails3SectionDescriptor.SectionPosition.BOTTOM_SHEET
        if (isPtBottomSheet) {
            return ContractClarificationOrigin.POSITION
        }
        return null
    }
}
