/*
 * Tree node holding display text, a value and child nodes; only val can be set.
 */
package com.ixdenor.callzen.customClass;

import java.util.List;

public class Data {
    private String display;
    private String val;
    private List<Data> child;
    public Data(){}
    public void setVal(String val){
        this.val = val;
    }
}
