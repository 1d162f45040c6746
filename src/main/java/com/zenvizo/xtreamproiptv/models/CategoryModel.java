/*
 * Plain holder of a category's name, id and type with getters and setters; being Serializable lets
 * it travel whole inside an Intent extra.
 */
package com.zenvizo.xtreamproiptv.models;

import java.io.Serializable;

/** A stream category, handed to StreamWithCatActivity as the "model" extra. Id "-1" is "All". */
public class CategoryModel implements Serializable {
    /**
     * All three fields stay null until set, since no constructor fills them.
     */
    private String categoryName;
    private String categoryId;
    private String categoryType;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }
}
