package com.cyvibex.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom categories loaded once from the server; null until initInstance runs (only with
 * hasCustomCategories).
 */
public class CategoriesList {

    private static CategoriesList sInstance;
    private List<Category> mCategories = new ArrayList<>();

    public static void initInstance() {
        if (sInstance == null) {
            sInstance = new CategoriesList();
        }
    }

    public static CategoriesList getInstance() {
        return sInstance;
    }

    public boolean isEmpty() {
        return mCategories.isEmpty();
    }

    public void setCategories(List<Category> categories) {
        mCategories = categories;
    }

    /**
     * An id that is not loaded gives a grey category of that id, so a search row still has one.
     */
    public Category getCategory(String id) {
        for (Category category : mCategories) {
            if (category.getStringId().equals(id)) {
                return category;
            }
        }
        return new Category(id, "", "#dfdfdf");
    }

    public List<Category> getAll() {
        return mCategories;
    }
}
