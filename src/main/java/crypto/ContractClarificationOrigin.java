package crypto;

/**
 * Where a contract clarification is asked for: the code is sent with the clarification request
 * (ORIGIN) and is part of the clarification cache key.
 */
public enum ContractClarificationOrigin {
    POSITION("P"),
    CONTRACT("C"),
    ORDER("O");

    private final String m_origin;

    ContractClarificationOrigin(String origin) {
        m_origin = origin;
    }

    public String origin() {
        return m_origin;
    }
}
