/*
 * Collects symbol entries for a data availability prompt in three parallel lists, where index i of
 * symbols, conIds and labels describes one entry. addSymbol fills the lists and
 * buildSymbolsSummary turns them into the prompt text. createDataAvailabilityDialog shows the
 * yes/no choice, and applyToStorage writes that choice for each entry to the persistent store.
 * Parcelable support writes and reads the three lists in a fixed order.
 */
package cylerel.shared.activity.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;

import app.broker.AppServices;

import cylerel.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import control.ContractInfo;
import mktdata.DataAvailabilityInfo;

import res.StringIds;

import strings.ResourceStrings;

/**
 * Symbols collected for a market data availability prompt; parcelable so the list survives recreation.
 */
public class PendingSymbolList implements Parcelable {
    /**
     * Holds the symbol argument of addSymbol, while conIds holds contract.exchange() and labels
     * holds contract.symbol(), all in the same order.
     */
    public final ArrayList symbols = new ArrayList();
    public final ArrayList conIds = new ArrayList();
    public final ArrayList labels = new ArrayList();

    public PendingSymbolList() {
    }

    public PendingSymbolList(Parcel srcBundle) {
        this();
        ClassLoader classLoader = getClass().getClassLoader();
        // The read order must match writeToParcel: symbols, then conIds, then labels.
        srcBundle.readList(symbols, classLoader);
        srcBundle.readList(conIds, classLoader);
        srcBundle.readList(labels, classLoader);
    }


    /**
     * The positive button calls onDataAvailabilitySelected(true) and the negative button calls it
     * with false. Cancelling the dialog calls clearStorage instead and reports no choice.
     */
    public static AlertDialog createDataAvailabilityDialog(Context context, final MdDialogCallback callback) {
        AlertDialog.Builder alert = BaseUIUtil.createDialogBuilder(context);
        alert.setMessage(callback.getMdDialogMessage())
                .setPositiveButton(StringIds.dataAvailabilityPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDataAvailabilitySelected(true);
                    }
                })
                .setNegativeButton(StringIds.dataAvailabilityNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDataAvailabilitySelected(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.clearStorage();
                    }
                });
        return alert.create();
    }


    /**
     * Rejects an entry when its symbol and its exchange each already appear somewhere in the
     * lists, not necessarily in the same entry: with (A, X) and (B, Y) stored, adding A on
     * exchange Y returns false. Otherwise it appends to all three lists, keeping them the same
     * length.
     */
    public boolean addSymbol(String symbol, DataAvailabilityInfo contract) {
        if (symbols.contains(symbol) && conIds.contains(contract.exchange())) {
            return false;
        }
        symbols.add(symbol);
        conIds.add(contract.exchange());
        labels.add(contract.symbol());
        return true;
    }

    public void clearSelection() {
        symbols.clear();
        conIds.clear();
        labels.clear();
    }

    /**
     * Removes duplicate symbols with a HashSet, so the order is unspecified, and joins them after
     * a leading space. Example: [A, B, A] yields " A, B" or " B, A", which is inserted into the
     * pendingSymbolsMessage string.
     */
    public CharSequence buildSymbolsSummary() {
        int size = symbols.size();
        Set symbolsSet = new HashSet(symbols);
        StringBuffer symbolNames = new StringBuffer(size * 5);
        symbolNames.append(" ");
        int index = -1;
        for (String symbol : (Set<String>) symbolsSet) {
            index++;
            symbolNames.append(symbol);
            if (index < symbolsSet.size() - 1) {
                symbolNames.append(", ");
            }
        }
        return ResourceStrings.getString(StringIds.pendingSymbolsMessage, symbolNames.toString());
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Applies one choice to every entry, passing labels[i] and conIds[i]. save runs only when at
     * least one entry exists, so an empty list touches nothing.
     */
    public void applyToStorage(boolean isOn) {
        for (int i = 0; i < labels.size(); i++) {
            AppServices.getPersistentStore().setDataAvailability((String) labels.get(i), (String) conIds.get(i), isOn);
        }
        if (labels.size() > 0) {
            AppServices.getPersistentStore().save();
        }
    }

    public static final Parcelable.Creator<PendingSymbolList> CREATOR = new Parcelable.Creator<PendingSymbolList>() {
        @Override
        public PendingSymbolList createFromParcel(Parcel source) {
            return new PendingSymbolList(source);
        }

        @Override
        public PendingSymbolList[] newArray(int size) {
            return new PendingSymbolList[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(symbols);
        dest.writeList(conIds);
        dest.writeList(labels);
    }
}
