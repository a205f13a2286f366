/*
 * A Gson-mapped record describing a special collection. Each public field is filled from the JSON
 * key named in its SerializedName annotation, so renaming a field does not change the mapping.
 */
package com.talbeza.android.sh_naruto.store.model;

import com.google.gson.annotations.SerializedName;

public class SpecialCollection {
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("main_image_url")
    public String mainImageUrl;
    @SerializedName("tag_group_name")
    public String tagGroupName;
    @SerializedName("tag_name")
    public String tagName;
}
