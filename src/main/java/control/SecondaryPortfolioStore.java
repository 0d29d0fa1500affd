package control;

/** The store of secondary records (a second account's view); its records are marked secondary. */
public class SecondaryPortfolioStore extends PortfolioStore {

    public SecondaryPortfolioStore() {
        super(true);
    }
}
