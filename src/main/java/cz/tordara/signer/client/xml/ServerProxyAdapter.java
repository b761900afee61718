/*
 * JAXB adapter that turns proxy setting text from XML into a ProxyType via ProxyType.getProxy, and
 * writes it back with toString.
 */
package cz.tordara.signer.client.xml;

import cz.tordara.signer.client.config.ProxyType;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ServerProxyAdapter extends XmlAdapter<String, ProxyType> {

    @Override
    public ProxyType unmarshal(String v) throws Exception {
        return ProxyType.getProxy(v);
    }

    @Override
    public String marshal(ProxyType v) throws Exception {
        return v.toString();
    }
}
