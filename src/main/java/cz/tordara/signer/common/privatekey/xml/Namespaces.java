/*
 * Holds the XML namespace URIs of the PKCS#5, XML Schema instance, XML Encryption and XML
 * Signature vocabularies.
 */
package cz.tordara.signer.common.privatekey.xml;

/**
 * Namespaces used in XML private key file.
 */
public class Namespaces {
    public static final String PKCS5 ="http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5v2-0#";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
    public static final String DS = "http://www.w3.org/2000/09/xmldsig#";
}
