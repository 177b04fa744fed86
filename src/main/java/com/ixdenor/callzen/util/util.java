/*
 * Linear membership test: a null v matches any null element, otherwise identity or equals decides,
 * and an empty array gives false.
 */
package com.ixdenor.callzen.util;

/**
 * Utility class
 */

public class util {
	
	public static <T> boolean contains(final T[] array, final T v) {
	    if (v == null) {
	        for (final T e : array)
	            if (e == null)
	                return true;
	    }
	    else {
	        for (final T e : array)
	            if (e == v || v.equals(e))
	                return true;
	    }
	    return false;
	}
}
