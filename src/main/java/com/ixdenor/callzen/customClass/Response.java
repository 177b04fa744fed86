/*
 * Integer status codes: 0 is OK, 1 to 3 are general failures, 20 to 22 input problems.
 */
package com.ixdenor.callzen.customClass;

public class Response {
    public static int TIMEOUT = 1;
    public static int ERROR = 2;
    public static int UNKNOWN = 3;
    public static int OK = 0;

    public static int ILLEGAL = 20;
    public static int NULL    = 21;
    public static int MALFORMURL = 22;
}
