package lansaren.securitymaster.messages;

/**
 * One fee tier: the fee that applies from a traded volume on.
 */
public class KrakenFees implements KrakenFeesInfo {
    private double volume;
    private double fee;

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }
}
