package cylerel.activity.selectcontract;

import stubs.MissingScreenActivity;

/**
 * QueryContractActivity: the contract search screen of the non-impact app, a screen whose own code
 * is not part of this project (see MissingScreenActivity); the impact app's is ImpactQueryContractActivity.
 */
public class QueryContractActivity extends MissingScreenActivity {
}
