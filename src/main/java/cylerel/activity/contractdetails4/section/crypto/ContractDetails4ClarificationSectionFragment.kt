/*
 * Shows or hides a clarification panel in a contract details section. The decision rests on three
 * things: the record's clarification URL, whether the user holds a position in the contract, and
 * where the section sits. onCreateViewGuarded inflates the layout and builds the
 * ContractClarificationLogic around its container. updateFromRecordUi drives that logic on each
 * record update. onDestroyViewGuarded destroys and clears the logic, so updates arriving without a
 * view fall through the null-safe calls.
 */
package cylerel.activity.contractdetails4.section.crypto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import clarification.ContractClarificationLogic

import control.FieldIdSnapshot
import control.Record

import contractdetails4.section.ContractDetails4Subscription

import crypto.ContractClarificationOrigin

import contractdetails.ContractDetailsData
import cylerel.activity.contractdetails4.ContractDetails4BaseFragment
import cylerel.activity.contractdetails4.config.ContractDetails4SectionDescriptor.SectionPosition
import cylerel.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription

import portfolio.PortfolioPositionUtils

import util.StringUtils

class ContractDetails4ClarificationSectionFragment : ContractDetails4BaseFragment<ContractDetails4Subscription>() {
    /**
     * Non-null only between view creation and view destruction.
     */
    private var m_contractClarificationLogic: ContractClarificationLogic? = null

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsData,
        vararg extraData: Any?,
    ): ContractDetails4Subscription {
        return ContractDetails4Subscription(key, fragLogic, contractDetailsData, fragLogic.getSectionDescriptor())
    }

    private fun getContractClarificationOrigin(
        isOwnedPosition: Boolean,
        sectionPosition: SectionPosition
    ): ContractClarificationOrigin? {
        // Only two pairings give an origin: not owned in MAIN maps to CONTRACT, and owned in
        // BOTTOM_SHEET maps to POSITION. Any other pairing, such as an owned position in MAIN,
        // returns null, and the caller then hides the panel.
        if (!isOwnedPosition && sectionPosition == SectionPosition.MAIN) return ContractClarificationOrigin.CONTRACT
        if (isOwnedPosition && sectionPosition == SectionPosition.BOTTOM_SHEET) return ContractClarificationOrigin.POSITION
        return null
    }

    override fun loggerName(): String = "ContractDetails4ClarificationSectionFragment"

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?
    ): View {
        val inflate =
            inflater.inflate(R.layout.contract_details_4_clarification_section, viewGroup, false)
        m_contractClarificationLogic = ContractClarificationLogic(inflate, R.id.cd_contract_clarification_container)
        return inflate
    }

    override fun onDestroyViewGuarded() {
        // The logic is destroyed before the reference is dropped, and the base class is called
        // last.
        m_contractClarificationLogic?.destroy()
        m_contractClarificationLogic = null
        super.onDestroyViewGuarded()
    }

    override fun updateFromRecordUi(record: Record, fieldIdSnapshot: FieldIdSnapshot?) {
        val clarificationUrl = record.clarificationUrl()
        val isOwnedPosition = PortfolioPositionUtils.hasPosition(record.conidExchange())
        val contractClarificationOrigin = getContractClarificationOrigin(isOwnedPosition, fragmentLogic().getSectionPosition())
        // Both a URL and an origin are required. For example, a URL on an owned position shown in
        // MAIN yields a null origin and hides the panel. The !! relies on StringUtils.isNotNull
        // having rejected null.
        if (StringUtils.isNotNull(clarificationUrl) && contractClarificationOrigin != null) {
            m_contractClarificationLogic?.show(clarificationUrl!!, contractClarificationOrigin)
        } else {
            m_contractClarificationLogic?.hide()
        }
    }
}
