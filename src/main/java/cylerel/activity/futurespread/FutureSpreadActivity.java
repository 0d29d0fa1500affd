/*
 * Builds a one-row list for a futures spread from its intent extras and acts on a tap.
 * getStartActivityIntent turns each leg into a string and packs the legs, contract, symbol, return
 * flag and counter into extras. spreadKey joins the legs into one key on the contract's exchange,
 * and onCreateGuarded shows that key as the row. onSpreadPicked makes contract details data from
 * the encoded key, then either returns it as the result or opens the contract details screen.
 */
package cylerel.activity.futurespread;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.broker.AppServices;
import app.contract.ConidExchange;
import conid.ConidKey;
import contractdetails.ContractDetailsData;
import cylerel.activity.base.BaseActivity;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.util.RequestCodes;

/**
 * A future spread picked in the contract search: the spread of the underlying's legs
 * ("conid/ratio" each, on the underlying's exchange) shown as one row; picking it hands the
 * spread back to the search's caller (returnOnExit) or opens its contract details.
 */
public class FutureSpreadActivity extends BaseActivity<BaseSubscription> {
    public static final String EXTRA_CONID_EX = "cylerel.activity.conidExchange";
    public static final String EXTRA_LEGS = "cylerel.activity.futures.legs";
    public static final String EXTRA_SYMBOL = "cylerel.activity.symbol";
    public static final String EXTRA_RETURN_ON_EXIT = "cylerel.form.selectcontract.returnToParent";
    public static final String EXTRA_COUNTER = "cylerel.intent.counter";

    public static Intent getStartActivityIntent(Context context, String conidEx, ArrayList legs, String symbol,
            boolean returnOnExit, int counter) {
        // The legs are stored as strings so the extra is a plain ArrayList of String, and
        // spreadKey joins these strings as they are.
        ArrayList<String> encodedLegs = new ArrayList<>();
        for (Object leg : legs) {
            encodedLegs.add(leg.toString());
        }
        return new Intent(context, FutureSpreadActivity.class)
                .putExtra(EXTRA_CONID_EX, conidEx)
                .putExtra(EXTRA_LEGS, (Serializable) encodedLegs)
                .putExtra(EXTRA_SYMBOL, symbol)
                .putExtra(EXTRA_RETURN_ON_EXIT, returnOnExit)
                .putExtra(EXTRA_COUNTER, counter);
    }

    /** The spread's key: its legs on the underlying's exchange ("conid/ratio;conid/ratio@EXCH"). */
    public ConidExchange spreadKey() {
        // Missing legs give an empty legs part instead of a failure, while legs "1/1" and "2/-1"
        // join to "1/1;2/-1".
        List<String> legs = (List<String>) getIntent().getSerializableExtra(EXTRA_LEGS);
        String exchange = ConidExchange.parseExchange(getIntent().getStringExtra(EXTRA_CONID_EX));
        return new ConidExchange(legs != null ? String.join(";", legs) : "", exchange);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        ListView list = new ListView(this);
        ConidExchange key = spreadKey();
        String symbol = getIntent().getStringExtra(EXTRA_SYMBOL);
        List<String> rows = new ArrayList<>();
        // The row shows the symbol and a space when a symbol is given, then the key's legs, so
        // without a symbol only the legs show.
        rows.add((symbol != null ? symbol + " " : "") + key.getLegs());
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> onSpreadPicked(key));
        setContentView(list);
    }

    private void onSpreadPicked(ConidExchange key) {
        ContractDetailsData data = new ContractDetailsData(new ConidKey(key.encode()), getIntent().getStringExtra(EXTRA_SYMBOL));
        // With the return flag the picked spread goes back to the caller as the result and this
        // screen closes. Otherwise this screen stays under the details screen.
        if (getIntent().getBooleanExtra(EXTRA_RETURN_ON_EXIT, false)) {
            setResult(RESULT_OK, new Intent().putExtra(ContractDetailsData.EXTRA, data));
            finish();
        } else {
            Intent intent = new Intent(this, AppServices.getRouter().contractDetailsActivity());
            intent.putExtra(ContractDetailsData.EXTRA, data);
            // The counter is passed on, or -1 when this screen got none.
            intent.putExtra(EXTRA_COUNTER, getIntent().getIntExtra(EXTRA_COUNTER, -1));
            startActivityForResult(intent, RequestCodes.CONTRACT_DETAILS);
        }
    }
}
