package util;

import utils.TokenList;

/**
 * Splits text on a literal separator: all at once (split) or one token at a time
 * (new Tokenizer(text, sep), hasMore(), next()).
 */
public class Tokenizer {

    private final TokenList m_tokens;
    private int m_next;

    public Tokenizer(String text, String separator) {
        m_tokens = split(text, separator);
    }

    public static TokenList split(String text, String separator) {
        return new TokenList(StringUtils.split(text, separator));
    }

    public boolean hasMore() {
        return m_next < m_tokens.size();
    }

    /** The next token; NoSuchElementException when there are no more. */
    public String next() {
        if (!hasMore()) {
            throw new java.util.NoSuchElementException();
        }
        return m_tokens.get(m_next++);
    }
}
