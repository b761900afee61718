package cz.tordara.signer.common.xml.client;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Dotaz na keep-alive serveru.
 */
@XmlRootElement(name = "WatchdogRequest")
public class WatchdogRequest implements ClientRequest {

}
