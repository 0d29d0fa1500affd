package utils;

import java.util.ArrayList;
import java.util.Collection;

/** The tokens of a split string, in order. */
public class TokenList extends ArrayList<String> {

    public TokenList() {
    }

    public TokenList(Collection<String> tokens) {
        super(tokens);
    }
}
