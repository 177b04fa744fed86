/*
 * Plain record of one database row, with every column stored as a string; typed getters convert
 * the rating, rating count and portal flag on each call, and client copies all these values
 * through the getters. Rows come either from the full constructor or from the current row of a
 * Cursor.
 */
package com.ixdenor.callzen.customClass;

import android.database.Cursor;

public class Row {
    private String id;private String name;private String sname;private String phone_number;
    private String xml_id;private String group__img;private String group; private String image;
    private String showonportal;
    private String tag;private String rating;
    private String rating_count;
    private String newicon;

    public Row(){}
    public Row(String id , String n , String sn , String p,
               String xml_id , String group_img , String group , String image , String show,
               String tag,String rating,String rating_count, String newicon) {
        this.id = id;this.name = n;this.sname = sn;this.phone_number = p;this.xml_id = xml_id;this.group__img = group_img;
        this.group = group;this.image = image ;this.showonportal = show;this.tag = tag ; this.rating = rating ;
        this.rating_count = rating_count;
        this.newicon = newicon;
    }

    /**
     * Reads columns by name from the cursor's current row, so the cursor must already be
     * positioned on a row. Several column names differ from field names: sub_name fills sname,
     * number fills phone_number, group_image_id fills group__img, group_name fills group and
     * show_on_portal fills showonportal.
     */
    public Row(Cursor l){
        this(l.getString(l.getColumnIndex("id"))        ,
             l.getString(l.getColumnIndex("name"))      ,
             l.getString(l.getColumnIndex("sub_name"))   ,
             l.getString(l.getColumnIndex("number"))    ,
             l.getString(l.getColumnIndex("xml_id"))    ,
             l.getString(l.getColumnIndex("group_image_id")),
             l.getString(l.getColumnIndex("group_name"))     ,
             l.getString(l.getColumnIndex("image"))     ,
             l.getString(l.getColumnIndex("show_on_portal"))    ,
             l.getString(l.getColumnIndex("tag"))       ,
             l.getString(l.getColumnIndex("rating"))    ,
             l.getString(l.getColumnIndex("rating_count")) ,
                l.getString(l.getColumnIndex("newicon"))
                );
    }

    public String getID() {
        return id;
    }
    public String getName() {
        return name;
    }
    /**
     * Returns sname, which holds the sub_name column.
     */
    public String getEnName() {
        return sname;
    }
    public String getPhoneNumber() {
        return phone_number;
    }

    public String getXMLID(){
        return this.xml_id;
    }

    public String getGroupIMG(){
        return this.group__img ;
    }

    public String getGroup(){
        return this.group;
    }

    public String getImage(){
        return this.image;
    }

    /**
     * True only for "1"; a null showonportal throws NullPointerException here.
     */
    public Boolean isShow(){
        return this.showonportal.equalsIgnoreCase("1");
    }

    public String getTag(){
        return this.tag;
    }

    /**
     * Parses on every call, e.g. "4.5" gives 4.5f; non-numeric text throws NumberFormatException
     * and null throws NullPointerException.
     */
    public Float getRating(){
        return Float.valueOf(this.rating);
    }
    /**
     * Parses on every call, e.g. "12" gives 12; null or non-numeric text throws
     * NumberFormatException.
     */
    public Integer getRatingCount(){
        return Integer.valueOf(this.rating_count);
    }

    public String getNewIcon(){return this.newicon;}
}
