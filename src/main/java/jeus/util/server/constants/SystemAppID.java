/*
 * Lists built-in application IDs; isSystemApp reports whether a string exactly matches one of
 * their id values, so null or differently cased input returns false.
 */
package jeus.util.server.constants;

/**
 * Application ID
 */
public enum SystemAppID {
    WEBADMIN("webadmin"),
    MEJB("mejb"),
    JSONCOMMAND("jsonCommand");

    private SystemAppID(String id){
        this.id = id;
    }

    public static boolean isSystemApp(String ID){
        for(SystemAppID type : values()){
            if(type.id.equals(ID)){
                return true;
            }
        }
        return false;
    }

    public final String id;
}
