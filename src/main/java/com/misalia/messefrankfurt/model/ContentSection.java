/*
 * Named group of list items that sorts by name, with a null name ordered before any non-null one
 * and two null names equal.
 */
package com.misalia.messefrankfurt.model;

import java.util.ArrayList;
import java.util.List;

public class ContentSection implements Comparable<ContentSection> {

    private final String name;
    private final List<IListContent> items;

    public ContentSection(String name) {
        this.name = name;
        items = new ArrayList<>();
    }

    public void add(IListContent content) {
        items.add(content);
    }

    public int getItemCount() {
        return items.size();
    }

    public IListContent getItem(int position) {
        return items.get(position);
    }

    @Override
    public int compareTo(ContentSection another) {
        if (name == null) {
            return another.name == null ? 0 : -1;
        }
        return another.name != null ? name.compareTo(another.name) : 1;
    }
}
