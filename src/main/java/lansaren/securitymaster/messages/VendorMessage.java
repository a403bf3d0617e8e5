package lansaren.securitymaster.messages;

import lansaren.qsrv.hf.pub.InstrumentMessage;

/**
 * A vendor; its symbol is the vendor name.
 */
public class VendorMessage extends InstrumentMessage {
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
