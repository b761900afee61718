/*
 * Converts byte arrays to and from Base64 text for XML attributes. A line length of 0 keeps the
 * encoding on one unbroken line, and null stays null.
 */
package cz.tordara.signer.common.xml.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.codec.binary.Base64;

public class ByteArrayAdapter extends XmlAdapter<String, byte[]> {

	private Base64 base64 = new Base64(0);
	
	@Override
	public byte[] unmarshal(String v) throws Exception {
		return base64.decode(v);
	}

	@Override
	public String marshal(byte[] v) {
		if (v == null) {
			return null;
		} else {
			return base64.encodeToString(v);
		}
	}

}
