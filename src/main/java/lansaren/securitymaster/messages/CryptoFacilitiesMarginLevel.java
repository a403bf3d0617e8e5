package lansaren.securitymaster.messages;

/**
 * One margin level: the margins that apply from a number of contracts on.
 */
public class CryptoFacilitiesMarginLevel implements CryptoFacilitiesMarginLevelInfo {
    private long contracts;
    private double initialMargin;
    private double maintenanceMargin;

    public long getContracts() {
        return contracts;
    }

    public void setContracts(long contracts) {
        this.contracts = contracts;
    }

    public double getInitialMargin() {
        return initialMargin;
    }

    public void setInitialMargin(double initialMargin) {
        this.initialMargin = initialMargin;
    }

    public double getMaintenanceMargin() {
        return maintenanceMargin;
    }

    public void setMaintenanceMargin(double maintenanceMargin) {
        this.maintenanceMargin = maintenanceMargin;
    }
}
