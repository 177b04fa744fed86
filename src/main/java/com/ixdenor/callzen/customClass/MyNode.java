/*
 * Builds one node of a tree from an XML element, reading its attributes through XMLH.attr and
 * keeping a link to the parent node it was created under.
 */
package com.ixdenor.callzen.customClass;

import com.ixdenor.callzen.util.XMLH;

import java.util.List;

import org.w3c.dom.Node;

public class MyNode{
    public int bgColor , fontColor , dividerColor;
    public String textMain , type , textSub , value , image,preload , id, tag_name;
    public List<MyNode> childlist;
    public String fontColorString;
    public String bgColorString;
    public String dividerColorString;

    public MyNode parent;

    /**
     * Only the attribute strings, the element name and parent are filled here; colors, id and
     * childlist are not set by this constructor.
     */
    public MyNode(MyNode p,Node root){
        try {
            parent = p;
            textMain = XMLH.attr(root, "d");
            textSub = XMLH.attr(root, "desc");
            value = XMLH.attr(root, "v");
            type = XMLH.attr(root, "t");
            image = XMLH.attr(root, "image");
            preload = XMLH.attr(root, "preload");
            tag_name = root.getNodeName();
        }catch (Exception e){
            throw new IllegalArgumentException("Bad XML Configuration");
        }

    }



}
