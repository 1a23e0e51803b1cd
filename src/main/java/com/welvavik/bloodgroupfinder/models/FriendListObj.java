/*
 * Holds one friend-list entry as seven public strings, copied unchanged from the constructor and
 * read directly by callers.
 */
package com.welvavik.bloodgroupfinder.models;

public class FriendListObj {
    public String id;
    public String contact;
    public String name;
    public String last_message;
    public String image;
    public String thumb;
    public String last_login;
    /**
     * Each argument is stored as given, with no checks, so null or empty values pass straight
     * through.
     */
    public FriendListObj(String id,String contact,String name,String last_message,String image,String thumb,String last_login) {
        this.id = id;
        this.contact = contact;
        this.name = name;
        this.last_message = last_message;
        this.image = image;
        this.thumb = thumb;
        this.last_login = last_login;

        
    }
}
