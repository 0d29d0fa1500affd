package contract;

/** Gets the reply of a PnlComputationRequest, or why it failed. */
public interface PnlComputationCallback {
    void onResponse(PnlComputationResponse response);

    void onFailure(String failReason);
}
