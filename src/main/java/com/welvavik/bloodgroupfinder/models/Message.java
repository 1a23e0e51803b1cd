/*
 * Carries one chat message as six public strings: the two party ids, the text, a read flag, a date
 * and a time, all kept as given.
 */
package com.welvavik.bloodgroupfinder.models;

public class Message {
    public String senderId, receiverId, message, is_read, date, time;

    public Message(String senderId, String receiverId, String message, String is_read, String date, String time) {

        this.senderId = senderId;
        this.receiverId = receiverId;
        this.message = message;
        this.is_read = is_read;
        this.date = date;
        this.time = time;
    }
}
