/*
 * Holds one entry as the adapter reads it: idpost names its node under data, a holds the English
 * text, b the Khumi text, and audio becomes "yes" once a clip is stored. getValue(Item.class)
 * builds it through the empty constructor; idpost has no setter.
 */
package com.torrivel.khumitranslation;

public class Item {
    private String idpost;
    private String a;
    private String b;
    private String audio;

    public Item() {
        // Default constructor required for Firebase
    }

    public Item(String idpost, String a, String b, String audio) {
        this.idpost = idpost;
        this.a = a;
        this.b = b;
        this.audio = audio;
    }

    public String getIdpost() {
        return idpost;
    }

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public String getAudio() {
        return audio;
    }

    public void setA(String a) {
        this.a = a;
    }

    public void setB(String b) {
        this.b = b;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }
}
