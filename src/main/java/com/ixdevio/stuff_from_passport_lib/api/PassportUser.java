/*
 * Holds the logged-in user's uuid in one static field shared across the process; it is null until
 * setLoggedInUserUuid is called.
 */
package com.ixdevio.stuff_from_passport_lib.api;

public class PassportUser {

    private static String loggedInUserUuid = null;

    private PassportUser(){}


    public static String getLoggedInUserUuid(){
        return loggedInUserUuid;
    }

    public static void setLoggedInUserUuid(String inLoggedInUserUuid){
        loggedInUserUuid = inLoggedInUserUuid;
    }
}
