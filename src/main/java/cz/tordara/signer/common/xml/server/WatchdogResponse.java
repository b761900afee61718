/*
 * Server reply to a watchdog poll with three required boolean attributes, availableOrder, close
 * and wakeup, set together by the public constructor and read through the is-getters.
 */
package cz.tordara.signer.common.xml.server;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="WatchdogResponse")

public class WatchdogResponse implements ServerResponse {
    public WatchdogResponse(boolean availableOrder, boolean close, boolean wakeup){
        this.availableOrder = availableOrder;
        this.close = close;
        this.wakeup = wakeup;
    }

    /**
     * Lets JAXB create an instance to unmarshal into; the flags start false until their attributes
     * are read.
     */
    private WatchdogResponse() {

    }

    public boolean isAvailableOrder() {
        return availableOrder;
    }

    public boolean isClose() {
        return close;
    }

    public boolean isWakeup() {
        return wakeup;
    }

    @XmlAttribute(required = true, name = "availableOrder")
    boolean availableOrder;

    @XmlAttribute(required = true, name = "close")
    boolean close;

    @XmlAttribute(required = true, name = "wakeup")
    boolean wakeup;

}
