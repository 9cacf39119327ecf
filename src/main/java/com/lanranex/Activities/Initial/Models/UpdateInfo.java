/*
 * Immutable holder for two title strings, a description, an image string and an integer position,
 * all set once by the constructor and read back through getters with no checks or conversion.
 */
package com.lanranex.Activities.Initial.Models;

public class UpdateInfo {
    private final String title1, title2, desc, image;
    private final int position;

    public UpdateInfo(String title1, String title2, String desc, String image, int position) {
        this.title1 = title1;
        this.title2 = title2;
        this.desc = desc;
        this.image = image;
        this.position = position;
    }

    public String getTitle1() {
        return title1;
    }

    public String getTitle2() {
        return title2;
    }

    public String getDesc() {
        return desc;
    }

    public String getImage() {
        return image;
    }

    public int getPosition() {
        return position;
    }
}
