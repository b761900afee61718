/*
 * Holds the client's persisted settings as a JAXB root element: the name of the last used profile,
 * a list of user profiles pairing a username with a certificate location, and a proxy type and
 * value. Getters replace null with an empty string or NONE, so the required elements get a value
 * when marshalled, while setters store whatever is given. getSelectedUserProfile resolves
 * lastProfile through getProfileByName. copyMe builds an independent copy whose profile list can
 * be changed without touching this one.
 */
package cz.tordara.signer.client.config;

import cz.tordara.signer.client.xml.ServerProxyAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * trida reprezentujici ulozenou konfiguraci
 */
@XmlRootElement(name = "SignerConfig")
public class SignerConfig {

    private String lastProfile;
    /**
     * Stays null until set, which the lookup and copy methods both tolerate.
     */
    private List<Profile> profiles;

    //proxy nastaveni
    private ProxyType proxyType;
    private String proxyValue;

    public SignerConfig() {
    }

    public void setProxyType(ProxyType proxyType) {
        this.proxyType = proxyType;
    }

    public void setProxyValue(String proxyValue) {
        this.proxyValue = proxyValue;
    }

    /**
     * Marshals as a profiles element wrapping one profile element per entry.
     */
    @XmlElementWrapper(name = "profiles")
    @XmlElement(name = "profile")
    public List<Profile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<Profile> profiles) {
        this.profiles = profiles;
    }

    public void setLastProfile(String lastProfile) {
        this.lastProfile = lastProfile;
    }

    @XmlElement( name = "proxyValue", required = true)
    public String getProxyValue() {
        if (proxyValue == null ){
            return "";
        }
        return proxyValue;
    }

    @XmlJavaTypeAdapter(type = ProxyType.class, value = ServerProxyAdapter.class)
    @XmlElement( name = "proxyType", required = true)
    public ProxyType getProxyType() {
        if( proxyType == null ){
            return ProxyType.NONE;
        }
        return proxyType;
    }

    @XmlElement( name = "lastProfile", required = true)
    public String getLastProfile() {
        if( lastProfile == null ){
            return "";
        }
        return lastProfile;
    }

    public static class Profile{

        private String username;
        private String certLocation;

        /**
         * JAXB needs this no-argument constructor to create profiles while unmarshalling.
         */
        public Profile() {
        }

        public Profile( String username, String certLocation){
            this.username = username;
            this.certLocation = certLocation;
        }

        @XmlElement( name = "username", required = true)
        public String getUsername() {
            return username;
        }

        @XmlElement( name = "certification", required = true)
        public String getCertLocation() {
            return certLocation;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setCertLocation(String certLocation) {
            this.certLocation = certLocation;
        }

        @Override
        public String toString() {
            return username;
        }
    }

    /**
     * vrati objekt profiluv bez certifikatu, ktery je shodny s aktualne zvolenym uzivatelem
     * @return profile aktualne vybraneho uzivatel, pokud jeste neni vybran, vraci null
     */
    public Profile getSelectedUserProfile(){
       // Reads the field rather than the getter, but a null name and an empty name both end in a
       // null result.
       return getProfileByName(lastProfile);
    }

    /**
     * vrati profil s danym uzivatelskym jmenem, pokud v profilech neni, vraci null
     */
    public Profile getProfileByName(String userName){
        if( userName == null || userName.isEmpty() ){
            return null;
        }
        if( profiles == null ){
            return null;
        }
        for( Profile p : profiles ){
            // The match is exact and case-sensitive; with duplicate usernames the first in list
            // order wins.
            if( p.getUsername().equals(userName)){
                return p;
            }
        }

        return null;
    }

    /**
     * vytvori a vrati plnou hlubkovou kopii toho objektu
     */
    public SignerConfig copyMe(){
        // Copies raw fields, not getters, so nulls stay null in the copy instead of becoming an
        // empty string or NONE.
        SignerConfig copy = new SignerConfig();
        copy.setLastProfile(lastProfile != null ? new String(lastProfile): null);
        // The enum constant can be shared as it is a single fixed value.
        copy.setProxyType(proxyType);
        copy.setProxyValue(proxyValue != null ? new String(proxyValue) : null);
        // A null list stays null in the copy.
        if( profiles != null ){
            List<Profile> copiedProfiles =  new ArrayList<>();
            for( Profile p : profiles ){
                // Each Profile is rebuilt, so edits to the copy's profiles never reach this
                // object's list.
                copiedProfiles.add( new Profile(p.getUsername(), p.getCertLocation()));
            }
            copy.setProfiles(copiedProfiles);
        }
        return copy;
    }
}
