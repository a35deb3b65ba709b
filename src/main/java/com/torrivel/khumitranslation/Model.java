/*
 * Carries the same four strings as Item, but read-only once built; note the constructor takes a,
 * b, idpost, audio in that order, unlike Item's.
 */
package com.torrivel.khumitranslation;

public class Model {
    private String a;
    private String b;
    private String idpost;
    private String audio;

    public Model() {
    }

    public Model(String a, String b, String idpost, String audio) {
        this.a = a;
        this.b = b;
        this.idpost = idpost;
        this.audio = audio;
    }

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public String getIdpost() {
        return idpost;
    }

    public String getAudio() {
        return audio;
    }

}
