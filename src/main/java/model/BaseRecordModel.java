/*
 * Row model backed by a ConidKey source and an optionally attached ContractInfo record. Display
 * name and description come from the source, with pending and excluded security types handled
 * first, and the name and details are cached in fields once they are built.
 */
package model;

import control.Control;
import control.ContractInfo;
import control.ControlFlags;

import app.contract.ConidExchange;
import app.contract.SecType;

import conid.ConidKey;

import details.RecordDetails;

import util.StringUtils;

import cylerel.activity.portfolio.ObreDexBase;

public abstract class BaseRecordModel extends ObreDexBase implements ResourceIds {
    public final ConidKey source;
    public String cachedName;
    public RecordDetails cachedInfo;
    public ContractInfo currentRecord;

    public BaseRecordModel(ConidKey rec) {
        source = rec;
    }

    /**
     * && binds tighter than ||, so futures are excluded only while pinRequired() is not enabled;
     * stock, forex, index and crypto are always excluded.
     */
    public static boolean isExcluded(String secType) {
        return SecType.STOCK.hasCode(secType)
                || SecType.FUTURES.hasCode(secType)
                    && !Control.getInstance().pinRequired().enabled()
                || SecType.FOREX.hasCode(secType)
                || SecType.INDEX.hasCode(secType)
                || SecType.CRYPTO.hasCode(secType);
    }

    /**
     * Without a record nothing is editable; the record's readOnly flag decides when set, and a
     * null flag falls back to the base rule of not read-only mode and not pending.
     */
    @Override
    public boolean canEdit() {
        if (ControlFlags.isReadOnlyMode()) return false;
        ContractInfo record = currentRecord;
        if (record == null) return false;
        Boolean result = record.readOnly();
        return result == null ? super.canEdit() : !result;
    }

    /**
     * When the source is missing or invalid nothing is cached, so this returns null and the next
     * call tries again.
     */
    @Override
    public RecordDetails getDetails() {
        if (cachedInfo != null) return cachedInfo;

        ConidKey cKey = getSource();
        if (cKey != null && cKey.isValid()) {
            ContractInfo ci = record();
            cachedInfo = new RecordDetails(ci != null ? ci.details() : null, cKey.secType());
        }
        return cachedInfo;
    }

    public boolean supportsLink() {
        return false;
    }

    /**
     * Example: name ABC with exchange XYZ and pinRequired enabled gives ABC@XYZ, cached for later
     * calls, while a name already ending in XYZ is kept unchanged. Outside that branch the result
     * is not cached, and an empty name and symbol returns that empty value.
     */
    public String getDisplayName() {
        String secType = source.secType();
        if (hasPendingState()) {
            return source.pendingText();
        }
        if (isExcluded(secType))
            return null;
        if (!StringUtils.isEmpty(cachedName))
            return cachedName;
        String sym = source.name();
        if (StringUtils.isEmpty(sym))
            sym = source.symbol();
        if (StringUtils.isEmpty(sym))
            return sym;
        String exch = source.exchange(false);
        if (!StringUtils.isEmpty(exch) && Control.getInstance().pinRequired().enabled()) {
            // append the exchange unless the name already ends with it
            if (!sym.endsWith(exch)) {
                sym += "@" + exch;
            }
            cachedName = sym;
        }
        return sym;
    }

    public String getTitle() {
        return source.title();
    }

    public String getFormattedValue(boolean ignoreGroupSeparator) {
        return source.formattedValue(ignoreGroupSeparator);
    }

    public ConidKey getSource() {
        return source;
    }

    public void setRecord(ContractInfo ci) {
        currentRecord = ci;
    }

    public String getDescription() {
        String secType = source.secType();
        if (hasPendingState()) {
            return source.pendingText();
        }
        if (isExcluded(secType))
            return source.fullDescription();
        String name = source.name();
        return !StringUtils.isNotEmpty(name) ? source.symbol() : name;
    }

    public boolean hasSource() {
        return getSource() != null;
    }

    @Override
    public ContractInfo record() {
        return currentRecord;
    }

    @Override
    public boolean hasPendingState() {
        ConidExchange cKey = source != null ? source.conidExchange() : null;
        return cKey != null && cKey.isPending();
    }

    @Override
    public ContractInfo getCurrentRecord() {
        return currentRecord;
    }
}
