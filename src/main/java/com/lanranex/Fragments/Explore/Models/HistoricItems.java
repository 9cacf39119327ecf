/*
 * Records one history entry as a group, a design group and a related item's id and name, set in
 * the constructor and only read afterwards; it is not Serializable, so it cannot be put in an
 * Intent or Bundle as a Serializable extra.
 */
package com.lanranex.Fragments.Explore.Models;

public class HistoricItems {

    private int id;
    private String mainGroup, idRelated, nameRelated, designGroup;

    public HistoricItems(int id, String mainGroup, String designGroup, String idRelated, String nameRelated) {
        this.id = id;
        this.mainGroup = mainGroup;
        this.designGroup = designGroup;
        this.idRelated = idRelated;
        this.nameRelated = nameRelated;
    }

    public int getId() {
        return id;
    }

    public String getMainGroup() {
        return mainGroup;
    }

    public String getIdRelated() {
        return idRelated;
    }

    public String getNameRelated() {
        return nameRelated;
    }

    public String getDesignGroup() {
        return designGroup;
    }
}
