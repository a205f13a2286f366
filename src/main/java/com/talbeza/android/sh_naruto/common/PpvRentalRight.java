/*
 * Holds one rental right bound from JSON by Gson. Its id and content id are public, and its start
 * and stop strings are parsed into Dates on demand with the format from
 * DateUtils.getIsoDateFormat. The nested body type carries one page of rights plus the page count.
 */
package com.talbeza.android.sh_naruto.common;

import com.talbeza.android.util.DateUtils;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PpvRentalRight
{
  private static final SimpleDateFormat dateFormat = DateUtils.getIsoDateFormat();
  @SerializedName("content_id")
  public final String contentId;
  @SerializedName("content_name")
  private final String contentName;
  @SerializedName("id")
  public final int rightId;
  @SerializedName("rental_start_date")
  private final String rentalStartDate;
  @SerializedName("rental_stop_date")
  private final String rentalStopDate;
  @SerializedName("content_serial_volume")
  private final int serialVolume;

  /**
   * Builds a right without JSON: the content name is null and serialVolume is -1.
   */
  public PpvRentalRight(int rightId, String contentId, String rentalStart, String rentalStop)
  {
    this.rightId = rightId;
    this.contentId = contentId;
    this.contentName = null;
    this.rentalStartDate = rentalStart;
    this.rentalStopDate = rentalStop;
    this.serialVolume = -1;
  }

  /**
   * Returns null when the string is absent or cannot be parsed; a parse failure is only printed.
   */
  public final Date getRentalStartDate() {
    if (this.rentalStartDate == null) {
      return null;
    }
    Date res = null;
    try {
      res = dateFormat.parse(this.rentalStartDate);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return res;
  }

  public final Date getRentalStopDate() {
    if (this.rentalStopDate == null) {
      return null;
    }
    Date res = null;
    try {
      res = dateFormat.parse(this.rentalStopDate);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return res;
  }

  /**
   * Gson fills this from a paged response, and totalPages stays 0 when total_pages is absent.
   */
  public class PpvRentalRightBody {
    @SerializedName("ppv_rental_rights")
    private List<PpvRentalRight> rentalRights;
    @SerializedName("total_pages")
    int totalPages;

    /**
     * Returns a copy, so callers can append to it without changing the parsed list.
     */
    public  final List<PpvRentalRight> getRentalRights() {
      if (this.rentalRights == null) {
        return null;
      }
      return new ArrayList<>(this.rentalRights);
    }
  }
}
