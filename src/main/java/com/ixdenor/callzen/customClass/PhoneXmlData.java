/*
 * Record pairing a phone number with an XML string and a numeric id, built with either constructor
 * and filled through setters.
 */
package com.ixdenor.callzen.customClass;

public class PhoneXmlData {

    private int id;
    private String phone_number;
    private String xml;




    public PhoneXmlData(){}
    public PhoneXmlData(String number , String xml){
        this.phone_number = number;
        this.xml = xml;
    }

    public void setId(int id){this.id = id;}
    public void setPhoneNum(String number ){this.phone_number = number;}
    public void setXML(String xml){this.xml = xml;}
    /**
     * Widens the int id to long without changing its value; an id that was never set reads as 0.
     */
    public long getId(){return this.id;}
    public String getPhoneNum(){return this.phone_number;}
    public String getXML(){return this.xml;}
}
