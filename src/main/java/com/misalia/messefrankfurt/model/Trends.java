/*
 * A tree of trend content: a Trends holds top-level categories, and each Category can nest further
 * categories. getAllImageNames walks the whole tree depth-first through the static addImageNames.
 * Trends and its three nested classes each map their own fields to AbstractBaseModel's id and
 * display title, and all report the same TAG as content type.
 */
package com.misalia.messefrankfurt.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The trends content, read by Gson from the trends JSON (server or assets). A trend has
 * categories, which hold subcategories, links, a document or a gallery of images; image and
 * document values are file names below the trends base.
 */
public class Trends extends AbstractBaseModel {
    /**
     * Returned by getContentType of all four classes, so a Category, Image or Links cannot be told
     * from a Trends by content type alone.
     */
    public static final String TAG = "Trends";

    private String title;
    private String subtitle;
    private String hall;
    private String booth;
    private List<Category> categories;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getHall() {
        return hall;
    }

    public String getBooth() {
        return booth;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Every title image and gallery file name of all categories and their subcategories, for
     * preloading.
     */
    public List<String> getAllImageNames() {
        // Returns names in pre-order: a category's title image, then its gallery files, then
        // everything below its subcategories, before its next sibling. For example, A (titleImage
        // a.jpg, images [b.jpg]) with sub B (c.jpg), then D (d.jpg) gives [a.jpg, b.jpg, c.jpg,
        // d.jpg]. Duplicates are kept, and null categories give an empty list.
        List<String> names = new ArrayList<>();
        addImageNames(categories, names);
        return names;
    }

    private static void addImageNames(List<Category> categories, List<String> names) {
        // Lists missing from the JSON are null and are skipped at every level; recursion goes as
        // deep as the categories nest.
        if (categories != null) {
            for (Category category : categories) {
                if (category.titleImage != null) {
                    names.add(category.titleImage);
                }
                if (category.images != null) {
                    for (Image image : category.images) {
                        // Gallery entries without a file name are left out rather than added as
                        // null.
                        if (image.file != null) {
                            names.add(image.file);
                        }
                    }
                }
                addImageNames(category.subcategories, names);
            }
        }
    }

    @Override
    public String getId() {
        // The id is the title, so trends with equal titles share an id, and it is null when the
        // JSON has no title.
        return title;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    public static class Category extends AbstractBaseModel {
        private String title;
        private String titleImage;
        private String description;
        private String document;
        private List<Category> subcategories;
        private List<Links> links;
        private List<Image> images;

        public String getTitle() {
            return title;
        }

        public String getTitleImage() {
            return titleImage;
        }

        public String getDescription() {
            return description;
        }

        public String getDocument() {
            return document;
        }

        public List<Category> getSubcategories() {
            return subcategories;
        }

        public List<Links> getLinks() {
            return links;
        }

        public List<Image> getImages() {
            return images;
        }

        @Override
        public String getId() {
            // A category's id is also its title, so sibling categories with the same title have
            // the same id.
            return title;
        }

        @Override
        public String getDisplayTitle() {
            return title;
        }

        @Override
        public String getContentType() {
            return TAG;
        }
    }

    public static class Image extends AbstractBaseModel {
        private String file;
        private String description;

        public String getFile() {
            return file;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String getId() {
            // An image is identified by its file name and titled by its description.
            return file;
        }

        @Override
        public String getDisplayTitle() {
            return description;
        }

        @Override
        public String getContentType() {
            return TAG;
        }
    }

    public static class Links extends AbstractBaseModel {
        private String name;
        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String getId() {
            // A link is identified by its url and titled by its name.
            return url;
        }

        @Override
        public String getDisplayTitle() {
            return name;
        }

        @Override
        public String getContentType() {
            return TAG;
        }
    }
}
