package com.lanranex.Activities.POIDetails.Models;

/**
 * One section of a POI description: its title, text, source URL and audio. The translated audio
 * starts null and is set once it has been generated.
 */
public class PoiSection {
    private final String title;
    private String description;
    private final String url;
    private String audio;
    private String audioTranslated;

    public PoiSection(String title, String description, String url, String audio) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.audio = audio;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getAudioTranslated() {
        return audioTranslated;
    }

    public void setAudioTranslated(String audioTranslated) {
        this.audioTranslated = audioTranslated;
    }
}
