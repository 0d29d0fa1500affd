package tokens;

import com.connection.auth2.LoadedTokenDataList;

/** A login in progress that carries tokens: the tokens it got, and where they are applied back. */
public interface TokenSession {
    LoadedTokenDataList getTokens();

    void applyTokens(LoadedTokenDataList tokens);
}
