/*
 * Lists the supported proxy kinds; getProxy turns a stored name back into a constant.
 */
package cz.tordara.signer.client.config;

public enum ProxyType {

    NONE,
    HTTP,
    SOCKS,
    SOCKS_AUTH;

    public static ProxyType getProxy( String proxy ){
        for( ProxyType p : values() ){
            if( p.toString().equals(proxy) ){
                return p;
            }
        }
        // Null or unknown names yield NONE.
        return NONE;
    }

}
