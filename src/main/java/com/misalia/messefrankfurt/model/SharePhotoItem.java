/*
 * Mutable pair of a photo string and a selection flag; both can be changed after construction
 * through the setters.
 */
package com.misalia.messefrankfurt.model;

public class SharePhotoItem {

    private String photo;
    private boolean isSelected;

    public SharePhotoItem(String photo, boolean isSelected) {
        this.photo = photo;
        this.isSelected = isSelected;
    }

    public String getPhoto() {
        return photo;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
