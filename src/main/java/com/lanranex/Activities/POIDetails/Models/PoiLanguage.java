/*
 * Describes a point of interest in one language. The fixed part comes from the constructor: the
 * Wikipedia flag and title, ISO code, database id, native language name and translation flag. The
 * name, description sections and Wikipedia URL are filled in later through setters and stay null
 * until then; these three are the only fields that change after construction.
 */
package com.lanranex.Activities.POIDetails.Models;

import java.util.ArrayList;

public class PoiLanguage {
    /**
     * This is a boxed Boolean, so it can hold null, and callers that unbox getWikipedia() would
     * then get a NullPointerException.
     */
    private final Boolean wikipedia;
    private final String nameWikipedia;
    private final String languagesISO;
    private final String idLanguageDB;
    private final String nativeLanguage;
    private String name;
    private ArrayList<PoiSection> description;
    private String urlWiki;
    private final boolean translation;

    public PoiLanguage(Boolean wikipedia, String nameWikipedia, String languagesISO,
                       String idLanguageDB, String nativeLanguage, boolean translation) {
        this.wikipedia = wikipedia;
        this.nameWikipedia = nameWikipedia;
        this.languagesISO = languagesISO;
        this.idLanguageDB = idLanguageDB;
        this.nativeLanguage = nativeLanguage;
        this.translation = translation;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(ArrayList<PoiSection> description) {
        this.description = description;
    }

    public void setUrlWiki(String urlWiki) {
        this.urlWiki = urlWiki;
    }

    public String getLanguagesISO() {
        return languagesISO;
    }

    public Boolean getWikipedia() {
        return wikipedia;
    }

    public String getNameWikipedia() {
        return nameWikipedia;
    }

    public String getIdLanguageDB() {
        return idLanguageDB;
    }

    public String getNativeLanguage() {
        return nativeLanguage;
    }

    public String getName() {
        return name;
    }

    public ArrayList<PoiSection> getDescription() {
        return description;
    }

    public String getUrlWiki() {
        return urlWiki;
    }

    public boolean getTranslation() {
		return translation;
	}
}
