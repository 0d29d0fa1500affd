package cylerel.activity.contractdetails4.config;

import java.util.Arrays;
import java.util.stream.Stream;

import app.contract.SecType;

import column.WebAppColumnsDescriptorWrapper;

import contractdetails.ContractDetailsData;

import control.Record;

import cylerel.shared.ui.table.TableColumns;
import cylerel.shared.web.WebAppUrlData;

import fields.FieldIds;
import fields.FieldSet;

import portfolio.PortfolioColumnSet;

import utils.BaseRequestHolder;

/**
 * The sections of the new contract details screen. A section fragment finds its descriptor by the
 * code name in its arguments ("contract_detail4_section_name"); the descriptor says where the
 * section lives (the screen's top panel, a tab, the position bottom sheet) and which market data
 * fields it needs from the contract's record.
 */
public enum ContractDetails4SectionDescriptor {
    MAIN_CONTAINER("main_container", Place.SCREEN, FieldIds.DEFAULT),
    MKT_DATA("mkt_data", Place.TOP_PANEL, FieldIds.DEFAULT),
    CHART("chart", Place.TAB),
    ORDERS("orders", Place.TAB),
    POSITION("position", Place.BOTTOM_SHEET, FieldIds.POSITION, FieldIds.HAS_POSITION),
    MARGIN("margin", Place.TAB, FieldIds.MARGIN_DATA, FieldIds.MARGIN_REQUIREMENTS),
    BOOK("book", Place.TAB),
    ASX("asx", Place.TAB),
    CLARIFICATION("clarification", Place.BOTTOM_SHEET, FieldIds.CLARIFICATION_URL, FieldIds.HAS_POSITION),
    ASK_IBOT("ask_ibot", Place.TAB);

    /** Where a section fragment instance is shown (fragment argument "CD4_FRAGMENT_UI_POSITION"). */
    public enum SectionPosition {
        MAIN,
        BOTTOM_SHEET;

        /** The position of that code name; MAIN when none is given or it is unknown. */
        public static SectionPosition byCodeName(String codeName) {
            for (SectionPosition p : values()) {
                if (p.name().equalsIgnoreCase(codeName)) {
                    return p;
                }
            }
            return MAIN;
        }
    }

    private enum Place { SCREEN, TOP_PANEL, TAB, BOTTOM_SHEET }

    /** No margin override: ContractUtils.applyMargins leaves the layout's margins (-1). */
    private static final BaseRequestHolder<Integer, Integer> LAYOUT_MARGINS = new BaseRequestHolder<>(-1, -1);

    private final String m_codeName;
    private final Place m_place;
    private final Integer[] m_fields;

    ContractDetails4SectionDescriptor(String codeName, Place place, Integer... fields) {
        m_codeName = codeName;
        m_place = place;
        m_fields = fields;
    }

    public String codeName() {
        return m_codeName;
    }

    /** The descriptor of that code name, or null when no section has it. */
    public static ContractDetails4SectionDescriptor byCodeName(String codeName) {
        for (ContractDetails4SectionDescriptor d : values()) {
            if (d.m_codeName.equals(codeName)) {
                return d;
            }
        }
        return null;
    }

    public static Stream<ContractDetails4SectionDescriptor> getBottomSheetSections() {
        return Arrays.stream(values()).filter(d -> d.m_place == Place.BOTTOM_SHEET);
    }

    public static Stream<ContractDetails4SectionDescriptor> getTopPanelSections() {
        return Arrays.stream(values()).filter(d -> d.m_place == Place.TOP_PANEL);
    }

    /** Start/end margins of the section's root view. */
    public BaseRequestHolder<Integer, Integer> sideMargins() {
        return LAYOUT_MARGINS;
    }

    /** Top/bottom margins of the section's root view. */
    public BaseRequestHolder<Integer, Integer> topBottomMargins() {
        return LAYOUT_MARGINS;
    }

    /**
     * The record fields the section shows (the market data panel's: also those of the layout it shows for the
     * contract's kind, TableColumns.contractLayout); a new set on each call.
     */
    public FieldSet sectionMktDataFlags(ContractDetailsData data) {
        FieldSet fields = new FieldSet(m_fields);
        SecType secType = data != null ? SecType.fromCode(data.getSecType()) : null;
        if (this == MKT_DATA && secType != null && WebAppColumnsDescriptorWrapper.isSupported(secType)) {
            fields.addAll(TableColumns.contractLayout(secType.webAppColumnsKey()).mktDataFlags());
        }
        return fields;
    }

    /** The portfolio columns the section asks for when partitions are on: none of its own. */
    public PortfolioColumnSet sectionPartitionFlags(ContractDetailsData data) {
        return PortfolioColumnSet.NONE;
    }

    /**
     * The web app a REST web app section opens for the record's contract. GUESS: the section's
     * code name is its page's relative URL (no web section names its page).
     */
    public WebAppUrlData restWebAppDataHolder(Record record) {
        return new WebAppUrlData().conidEx(record.conidExchange().conidExString()).relativeUrl(m_codeName);
    }
}
