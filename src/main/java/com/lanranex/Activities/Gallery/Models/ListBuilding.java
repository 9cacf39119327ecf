/*
 * Holds one building for a gallery grid: its id, name, full and thumbnail image strings, category,
 * visited and saved flags, and the column and row spans that AsymmetricItem exposes to the grid.
 * The Parcel path restores only the spans and position, so an object built from a parcel has null
 * strings, false flags and a null selected value.
 */
package com.lanranex.Activities.Gallery.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

import java.io.Serializable;

public class ListBuilding implements Serializable, AsymmetricItem {

    private String nombreEdificio;
    private String idEdificio;
    private String imageEdificio;
    private String imageThumbEdificio;
    private String category;
    private boolean visited;
    private boolean saved;
    /**
     * Not set by either constructor, so it starts false until setVisible is called.
     */
    private boolean visible;
    private int columnSpan;
    private int rowSpan;
    /**
     * Boxed: false from the main constructor but null from the Parcel constructor.
     */
    private Boolean selected;

    /**
     * columnSpan and rowSpan are unboxed into int fields, so passing null throws
     * NullPointerException.
     */
    public ListBuilding(String idEdificio, String name, String image, String imageThumb, String category, boolean visited, boolean saved, Integer columnSpan, Integer rowSpan){
        this.idEdificio = idEdificio;
        this.nombreEdificio = name;
        this.imageEdificio = image;
        this.imageThumbEdificio = imageThumb;
        this.category = category;
        this.visited = visited;
        this.saved = saved;
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.selected = false;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getId(){
        return this.idEdificio;
    }

    public String getImage(){
        return this.imageEdificio;
    }

    public String getImageThumbEdificio() {
        return imageThumbEdificio;
    }

    public String getName(){
        return this.nombreEdificio;
    }

    public String getCategory() {
        return category;
    }

    public boolean getVisited() {
        return visited;
    }

    public boolean getSaved() {
        return saved;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean getSelected() {
        return selected;
    }

    /**
     * Only filled from a parcel; the main constructor leaves it 0.
     */
    private int position;

    public ListBuilding(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override public int getColumnSpan() {
        return columnSpan;
    }

    @Override public int getRowSpan() {
        return rowSpan;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * For example, position 3, rowSpan 2 and columnSpan 1 give "3: 2x1".
     */
    @Override public String toString() {
        return String.format("%s: %sx%s", position, rowSpan, columnSpan);
    }

    public static final Parcelable.Creator<ListBuilding> CREATOR = new Parcelable.Creator<ListBuilding>() {
        @Override public ListBuilding createFromParcel(Parcel in) {
            return new ListBuilding(in);
        }

        @Override public ListBuilding[] newArray(int size) {
            return new ListBuilding[size];
        }
    };

    // Only the grid layout fields travel through the parcel
    private void readFromParcel(Parcel in) {
        // The read order must match the write order in writeToParcel, or the values land in the
        // wrong fields.
        columnSpan = in.readInt();
        rowSpan = in.readInt();
        position = in.readInt();
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // Written as columnSpan, rowSpan, then position; readFromParcel expects exactly this
        // sequence.
        dest.writeInt(columnSpan);
        dest.writeInt(rowSpan);
        dest.writeInt(position);
    }
}
