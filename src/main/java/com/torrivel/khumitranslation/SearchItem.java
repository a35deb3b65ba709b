/*
 * Holds one entry: English text a, Khumi text b, a fixed id, and an audio marker that the adapter
 * reads as present when non-empty.
 */
package com.torrivel.khumitranslation;

public class SearchItem {

    private String idpost ,a ,b, audio;

    public SearchItem(String a, String b, String idpost, String audio) {
        this.a = a;
        this.b = b;
        this.idpost = idpost;
        this.audio = audio;
    }

    public String getA() { return a; }

    public String getB() { return b; }

    public String getIdpost() { return idpost; }

    public String getAudio() { return audio; }

    public void setA(String a) { this.a = a; }

    public void setB(String b) { this.b = b; }

    public void setAudio(String audio) { this.audio = audio; }

}
