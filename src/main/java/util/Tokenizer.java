package util;

import utils.TokenList;

/** Splits text on a literal separator into a TokenList. */
public class Tokenizer {

    private Tokenizer() {
    }

    public static TokenList split(String text, String separator) {
        return new TokenList(StringUtils.split(text, separator));
    }
}
