/*
 * Gson target for one PPV right: its id plus the content's id and name.
 */
package com.talbeza.android.sh_naruto.common;

import com.google.gson.annotations.SerializedName;

public final class PpvRights
{
  @SerializedName("content_id")
  public String contentId;
  @SerializedName("content_name")
  public String contentName;
  @SerializedName("id")
  public int id;
}
