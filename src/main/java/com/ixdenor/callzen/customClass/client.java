/*
 * Typed copy of a Row, with public fields, whose equality depends on the phone number alone. The
 * Row constructor converts rating, rating count and the portal flag through Row's parsing getters.
 */
package com.ixdenor.callzen.customClass;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class client {
    public String id;
    public String name;
    public String enname;
    public String number;
    public String xml_id;
    public String group_img;
    public String group;
    public String image;
    public String tag;
    public Float rating;
    public Integer rating_count;
    public Boolean isShow;
    public String lite;
    public String preload;
    public String newicon;

    public client(){}
    /**
     * Copies each Row value through its getter, so any parse exception from getRating,
     * getRatingCount or isShow escapes from this constructor; lite and preload are not set here
     * and stay null.
     */
    public client(Row item){
        this.id = item.getID();
        this.name = item.getName();
        this.enname = item.getEnName();
        this.number = item.getPhoneNumber();
        this.xml_id = item.getXMLID();
        this.group_img = item.getGroupIMG();
        this.group = item.getGroup();
        this.image = item.getImage();
        this.tag = item.getTag();
        this.rating = item.getRating();
        this.rating_count = item.getRatingCount();
        this.isShow = item.isShow();
        this.newicon = item.getNewIcon();
    }

    /**
     * Two clients are equal when their number fields are equal, with two null numbers counting as
     * equal; every other field is ignored.
     */
    @Override
    public boolean equals(Object client) {
        if (client == null) {
            return false;
        }
        if (client == this) {
            return true;
        }
        // Subclasses of client also pass this check.
        if (!(client instanceof client)) {
            return false;
        }
        client another = (client) client;

        return new EqualsBuilder()
                       .append(this.number, another.number)
                       .isEquals();
    }
}
