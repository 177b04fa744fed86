/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package com.ixdenor.callzen.customException;

public class NoInternetException extends Exception {
    public NoInternetException(){}
    public NoInternetException(String msg){
        super(msg);
    }
}
