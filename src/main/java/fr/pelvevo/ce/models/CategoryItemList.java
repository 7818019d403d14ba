/*
 * Holds one selectable category row: title, update time, event count, id and selection state. It
 * tells a listener when the row becomes selected. The listener is given at construction and
 * notified from setIsSelected, so a selection flows from the row back to whoever built it.
 */
package fr.pelvevo.ce.models;

import java.util.Date;

public class CategoryItemList {
    String title;
    Date updatedAt;
    int numberOfEvents;
    int idItemCategory;
    boolean isSelected;

    /**
     * Dereferenced without a check, so it must be non-null before setIsSelected(true) is called.
     */
    CategoryItemListListener listener;

    public CategoryItemList(String title, Date updatedAt, int numberOfEvents, int idItemCategory, boolean isSelected, CategoryItemListListener listener) {
        this.title = title;
        this.updatedAt = updatedAt;
        this.numberOfEvents = numberOfEvents;
        this.idItemCategory = idItemCategory;
        this.isSelected = isSelected;
        this.listener = listener;
    }

    public int getNumberOfEvents(){
        return numberOfEvents;
    }
    public String getTitle() {
        return title;
    }
    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIdItemCategory() {
        return idItemCategory;
    }

    public void setIdItemCategory(int idItemCategory) {
        this.idItemCategory = idItemCategory;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Only setting true notifies. Clearing the flag is silent, and setting true twice notifies
     * twice.
     */
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
        if(isSelected) {
            listener.onCategorySelected(this);
        }
    }

    @Override
    public String toString() {
        return "CategoryItemList{" +
                "title='" + title + '\'' +
                ", idItemCategory=" + idItemCategory +
                ", isSelected=" + isSelected +
                '}';
    }

    public interface CategoryItemListListener{
        public void onCategorySelected(CategoryItemList categoryItem);
    }
}
