/*
 * News item with two language versions of its text; getContent returns data_th when
 * CallZen.isLocal() is true, otherwise data_en.
 */
package com.ixdenor.callzen.customClass;

import com.ixdenor.callzen.application.CallZen;

public class News {
    public int id;
    public String data_en;
    public String data_th;
    public String time;

    public String getContent(){
        if(CallZen.isLocal()) {
            return data_th;
        }else {
            return data_en;
        }
    }
}
