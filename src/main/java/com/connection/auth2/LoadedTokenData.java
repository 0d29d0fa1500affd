package com.connection.auth2;

/** Push registration data loaded with the tokens: the push end point URL and its soft token (SST). */
public class LoadedTokenData {
    private final String endPointUrl;
    private final String sst;

    public LoadedTokenData(String endPointUrl, String sst) {
        this.endPointUrl = endPointUrl;
        this.sst = sst;
    }

    public String getEndPointUrl() {
        return endPointUrl;
    }

    public String getSst() {
        return sst;
    }

    /** Both the end point and the soft token are there. */
    public boolean isComplete() {
        return endPointUrl != null && !endPointUrl.isEmpty() && sst != null && !sst.isEmpty();
    }

    @Override
    public String toString() {
        return "LoadedTokenData[endPointUrl=" + endPointUrl + "]";
    }
}
