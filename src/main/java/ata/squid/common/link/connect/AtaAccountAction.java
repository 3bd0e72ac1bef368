/*
 * Names the two modes of the connect screen. fromString maps a name to its constant and returns
 * null instead of throwing for an unknown one.
 */
package ata.squid.common.link.connect;

public enum AtaAccountAction {
    CREATE_ACCOUNT, 
    LINK_ACCOUNT;
    
    public static AtaAccountAction fromString(String actionString) {
        try {
            return AtaAccountAction.valueOf(actionString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
