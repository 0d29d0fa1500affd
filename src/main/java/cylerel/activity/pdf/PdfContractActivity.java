package cylerel.activity.pdf;

import stubs.MissingScreenActivity;

/**
 * The contract builds' first screen (the probability distribution of a contract; LoginSubscription
 * opens it instead of the login screen there). Its own code waits with app.pdf.PdfContractSubscription
 * (09); until then see MissingScreenActivity.
 */
public class PdfContractActivity extends MissingScreenActivity {
}
