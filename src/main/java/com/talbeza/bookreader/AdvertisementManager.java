/*
 * Keeps a list of advertisements parsed from a JSON deployment string and shows one view per
 * advertisement inside a FrameLayout container, placed over the pages a book view reports as
 * visible. loadAdvertisementDeployments replaces the list and detaches any views still shown.
 * updateAdvertisementPages is then called with each new set of visible pages: it asks an
 * AdvertisementViewProvider for a view only when an advertisement has none, scales and moves that
 * view onto its page, and removes the views of advertisements no longer visible. Each
 * Advertisement holds its current view, and that is the state the add and remove paths share.
 */
package com.talbeza.bookreader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.welvimex.android.chogazo.core.BookView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class AdvertisementManager {

  @NonNull
  private final FrameLayout mViewContainer;

  @NonNull
  private final ArrayList<Advertisement> mAdvertisements = new ArrayList<>();

  AdvertisementManager(@NonNull FrameLayout viewContainer) {
    mViewContainer = viewContainer;
  }

  void removeAllAdvertisementViews() {
    for (Advertisement a : mAdvertisements) {
      if (a.mView != null) {
        mViewContainer.removeView(a.mView);
        a.mView = null;
      }
    }
  }

  /**
   * Returns true for null input, which leaves the list empty, and for a full parse. It returns
   * false on any JSON error, and the list then keeps whatever entries were added before the bad
   * one.
   */
  boolean loadAdvertisementDeployments(@Nullable String jsonString) {
    // Views are detached before the list is cleared, so no view of a dropped advertisement stays
    // in the container.
    removeAllAdvertisementViews();
    mAdvertisements.clear();

    if (jsonString == null) {
      return true;
    }
    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      // Expects {"advertisements":[{"ID":..., "afterPage":...}, ...]}. A missing key or a value of
      // the wrong type throws JSONException.
      JSONArray advertisements = jsonObject.getJSONArray("advertisements");
      for (int index = 0, count = advertisements.length(); index < count; index++) {
        JSONObject deployment = advertisements.getJSONObject(index);
        mAdvertisements.add(
            new Advertisement(deployment.getString("ID"), deployment.getInt("afterPage")));
      }
      return true;
    } catch (JSONException e) {
      return false;
    }
  }

  @NonNull
  AdvertisementDeployment[] getAdvertisementDeployments() {
    // Advertisement extends AdvertisementDeployment, so the list elements fit this array directly.
    return mAdvertisements.toArray(new AdvertisementDeployment[0]);
  }

  void updateAdvertisementPages(@NonNull AdvertisementViewProvider viewProvider,
      @NonNull List<BookView.PageStatus> newVisiblePages) {
    // Collects the advertisements matched in this pass so the second loop can remove the views of
    // all the others.
    Set<Advertisement> newVisibleAds = new HashSet<>();
    for (BookView.PageStatus ps : newVisiblePages) {
      Advertisement ad = getAdvertisement(ps.key);
      // コンテナと同じサイズのページにのみ広告を表示する
      if (ad == null || mViewContainer.getWidth() != ps.displaySize.width
          || mViewContainer.getHeight() != ps.displaySize.height) {
        continue;
      }
      View adView = ad.mView;
      newVisibleAds.add(ad);
      // An existing view is reused rather than requested again, so the provider is asked only once
      // per advertisement while it stays visible.
      if (adView == null) {
        adView = viewProvider.getAdvertisementView(ad, ps.displaySize.width, ps.displaySize.height);
        ad.mView = adView;
        // The layout size is the unscaled page size; updateAdvertisementPage then applies the page
        // scale and offset on top of it.
        mViewContainer.addView(adView, new ViewGroup.LayoutParams(ps.displaySize.width, ps.displaySize.height));
      }
      updateAdvertisementPage(ad, ps);
    }
    for (Advertisement a : mAdvertisements) {
      if (a.mView != null && !newVisibleAds.contains(a)) {
        mViewContainer.removeView(a.mView);
        // Clearing the view means the provider is asked again the next time this advertisement
        // becomes visible.
        a.mView = null;
      }
    }
  }

  @Nullable
  Advertisement getAdvertisement(int pageIndex) {
    for (Advertisement ad : mAdvertisements) {
      if (ad.afterPage == pageIndex) {
        return ad;
      }
    }
    return null;
  }

  private void updateAdvertisementPage(@NonNull Advertisement ad,
      @NonNull BookView.PageStatus pageStatus) {
    View view = ad.mView;
    if (view != null) {
      // A top-left pivot makes scaling grow from the view's corner, so the translation puts that
      // corner at the page's corner. Example: scale 0.5 with bounds.left 100 covers x from 100 to
      // 100 + width*0.5.
      view.setPivotX(0.0f);
      view.setPivotY(0.0f);
      view.setScaleX(pageStatus.getScale());
      view.setScaleY(pageStatus.getScale());
      view.setTranslationX(pageStatus.bounds.left);
      view.setTranslationY(pageStatus.bounds.top);
      view.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Example: "advertisement-ad1" gives prefixLength 14 and idLength 3, so it matches id "ad1". The
   * length check stops id "ad1" from matching "advertisement-ad10". The first match wins, and null
   * is returned when nothing matches.
   */
  private Advertisement getAdvertisement(@NonNull String pageId) {
    String prefix = "advertisement-";
    // pageId = prefix + AdID となっているのでprefixのあとのID部分だけ比較する
    if (!pageId.startsWith(prefix)) {
      return null;
    }
    int prefixLength = prefix.length();
    int idLength = pageId.length() - prefixLength;
    for (Advertisement ad : mAdvertisements) {
      if (ad.id.length() == idLength && pageId.startsWith(ad.id, prefixLength)) {
        return ad;
      }
    }
    return null;
  }

  static class Advertisement extends AdvertisementDeployment {
    /**
     * The view currently added to the container for this advertisement, or null when it is not
     * shown; only the manager sets or clears it.
     */
    private View mView = null;

    private Advertisement(String id, int afterPage) {
      super(id, afterPage);
    }
  }
}
