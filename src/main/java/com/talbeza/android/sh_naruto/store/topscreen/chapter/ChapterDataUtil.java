/*
 * Static helpers that treat a list of works as one flat sequence and convert between positions in
 * it and the items they point at. The sequence is either of hens, counted by getFilteredHenItems
 * sizes, or of product pages, counted by countItems or per-hen product lists. The monochrome flag
 * is passed to every WorkItem and HenItem call to pick the filtered lists. Positions are 1-based
 * in most helpers but 0-based in getHenItemAt and the filterContents pair. For the helpers that
 * return a position, 0 means no match, and most helpers return 0, null or false for a null work
 * list.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.store.topscreen.HenItem;
import com.talbeza.android.sh_naruto.store.topscreen.ProductItem;
import com.talbeza.android.sh_naruto.store.topscreen.WorkItem;

import java.util.ArrayList;
import java.util.List;

public class ChapterDataUtil {
    /**
     * 対象位置の話が所属するWorkItemを取得する
     * @param workItems すべての作品データ
     * @param position 対象位置
     * @param monochrome モノクロモード
     * @return positionが指す話が所属する作品。該当がない場合はnull
     */
    @Nullable
    public static WorkItem findWorkAtIndex(List<WorkItem> workItems, int position, boolean monochrome) {
        if (workItems == null) {
            return null;
        }
        // 作品を検索する
        WorkItem found = null;
        for (WorkItem currentItem : workItems) {
            // 検索中の作品の持つ話数分だけindexを下げる
            if (position > currentItem.getFilteredHenItems(monochrome).size() ) {
                position -= currentItem.getFilteredHenItems(monochrome).size();
                continue ;
            }
            // 検索位置が作品の話数以内である場合は現在の作品が対象の作品である
            found = currentItem;
            break;
        }
        return found;
    }

    /**
     * 話の総数を数える
     * @param workItems 対象作品
     * @param monochrome モノクロモード
     * @return 話の総数
     */
    public static int countHenItems(List<WorkItem> workItems, boolean monochrome){
        if (workItems == null) {
            return 0;
        }
        int count = 0;
        for (WorkItem currentItem : workItems) {
            count = count + currentItem.getFilteredHenItems(monochrome).size();
        }
        return count;
    }

    /**
     * 指定位置のTOPをpage数に変換する
     * @param workItems すべての作品データ
     * @param position 対象位置
     * @param monochrome モノクロモード
     * @return pageIndex
     */
    public static int findPageIndex(List<WorkItem> workItems, int position, boolean monochrome){
        if (workItems == null) {
            return 0;
        }
        // Turns a 1-based product page into the 1-based hen number holding it. A work whose
        // countItems is below the page is skipped and adds its hen count, and inside a work each
        // hen's products are subtracted in turn. Example: with hens of 2 and 3 products, page 4
        // passes the first hen (2 left, index 2) and stops in the second, giving 2. A page past
        // every work gives 0.
        int pageIndex = 1;
        for(WorkItem po : workItems){
            int itemCount = po.countItems(monochrome);
            if (position > itemCount) {
                position -= itemCount;
                pageIndex = pageIndex + po.getFilteredHenItems(monochrome).size();
                continue ;
            }
            for(HenItem hi : po.getFilteredHenItems(monochrome)){
                int productSize = hi.getProducts(monochrome).size();
                if (position > productSize) {
                    position = position - productSize;
                    pageIndex = pageIndex + 1;
                    continue ;
                }
                return pageIndex;
            }
        }
        return 0;
    }
    /**
     * Finds the product's page within this one work, then its hen number there; a product not in
     * the work gives page 0, which findPageIndex turns into 1 whenever the work has any hen.
     */
    public static int findPageIndexForWork(WorkItem workItem, String productId, boolean monochrome) {
        if (workItem == null) {
            return 0;
        }
        List<WorkItem> tempList = new ArrayList<WorkItem>();
        tempList.add(workItem);
        int position = findProductPosition(tempList, workItem.getLabel(monochrome), productId, monochrome);
        return findPageIndex(tempList, position, monochrome);
    }
    /**
     * Returns the 1-based flat position of cursorHenItem in the first work whose title equals its
     * subtitle, e.g. 4 earlier hens and index 1 give 6; if the hen is not in that filtered list,
     * indexOf gives -1 and only the earlier count comes back, and no matching work gives 0.
     */
    public static int findHenPositionBySubtitle(List<WorkItem> workItems, HenItem cursorHenItem, boolean monochrome) {
        if (workItems == null || cursorHenItem == null) {
            return 0;
        }
        // 作品を検索する
        int hensIndex = 0;
        for (WorkItem currentItem : workItems) {
            // 作品のtitleと話のsubtitleが一致した場合はこの作品内の位置を返す
            if (currentItem.title.equals(cursorHenItem.subtitle)) {
                // indexをさらに検索位置にする。(+1 => 0始まりを1始まりに位置ズレさせる）
                return hensIndex + (currentItem.getFilteredHenItems(monochrome).indexOf(cursorHenItem) + 1);
            }
            // 検索中の作品の持つ話数分だけindexを進める
            hensIndex = hensIndex + currentItem.getFilteredHenItems(monochrome).size();
        }
        return 0;
    }
    /**
     * Same 1-based count, matching the work and then the hen by title; a matching work that lacks
     * the hen has still advanced the count by all its hens, and the search goes on through later
     * works, giving 0 if nothing matches.
     */
    public static int findHenPositionByTitles(List<WorkItem> workItems, String subTitle, String henTitle, boolean monochrome) {
        if (workItems == null) {
            return 0;
        }
        // 作品を検索する
        int hensIndex = 0;
        for (WorkItem currentItem : workItems) {
            // 作品のtitleが一致した場合はこの作品内を検索する
            if (currentItem.title.equals(subTitle)) {
                // hensとして値を検索する
                for(HenItem currentHenItem : currentItem.getFilteredHenItems(monochrome)) {
                    // 1始まりの位置にする
                    hensIndex = hensIndex + 1;
                    if (henTitle.equals(currentHenItem.title)) {
                        return hensIndex;
                    }
                }
            } else {
                // 検索中の作品の持つ話数分だけindexを進める
                hensIndex = hensIndex + currentItem.getFilteredHenItems(monochrome).size();
            }
        }
        return 0;
    }
    /**
     * 対象位置のHenItemを取得する
     * @param workItems すべての作品データ
     * @param position 対象位置
     * @param monochrome モノクロモード
     * @return 対象位置に該当するHenItem。該当がない場合はnull
     */
    public static HenItem getHenItemAt(List<WorkItem> workItems, int position, boolean monochrome){
        if (workItems == null) {
            return null;
        }
        // 作品を検索する
        for (WorkItem currentItem : workItems) {
            // 検索中の作品の持つ話数分だけindexを下げる
            if (position >= currentItem.getFilteredHenItems(monochrome).size() ) {
                position -= currentItem.getFilteredHenItems(monochrome).size();
                continue ;
            }
            // 検索位置が作品の話数未満である場合は現在の作品が対象の作品である
            return currentItem.getFilteredHenItems(monochrome).get(position);
        }
        return null;
    }

    /**
     * 対象位置のProductItemを取得する
     * @param workItems すべての作品データ
     * @param position 対象位置
     * @param monochrome モノクロモード
     * @return 対象位置に該当するProductItem。該当がない場合はnull
     */
    public static ProductItem getProductItemAt(List<WorkItem> workItems, int position, boolean monochrome) {
        if (workItems == null) {
            return null;
        }
        // 作品を検索する
        for (WorkItem currentItem : workItems) {
            // 検索中の作品の件数分だけindexを下げる
            int itemCount = currentItem.countItems(monochrome);
            // Walks 1-based product pages like findPageIndex; the page left inside the hen becomes
            // a list index through position - 1, so positions must start at 1.
            if (position > itemCount) {
                position = position - itemCount;
                continue ;
            }

            // いずれかの話の範囲にあるかチェックする
            for(HenItem currentHenItem : currentItem.getFilteredHenItems(monochrome)) {
                int productSize = currentHenItem.getProducts(monochrome).size();
                if (position > productSize) {
                    position = position - productSize;
                    continue ;
                }
                return currentHenItem.getProducts(monochrome).get(position - 1);
            }
        }
        return null;
    }

    /**
     * 対象位置の話のProductId一覧を取得する
     * @param position 対象位置
     * @param monochrome モノクロモード
     * @return 対象位置に該当するProductId一覧。該当がない場合は空のリスト
     */
    @NonNull
    private static List<String> getProductIdsAt(List<WorkItem> workItems, int position, boolean monochrome){
        HenItem currentHenItem = getHenItemAt(workItems, position, monochrome );
        if(currentHenItem != null){
            // Returns the hen's own list field, not a copy; filterContents copies it before use.
            if (monochrome) {
                return currentHenItem.colorProductIds;
            } else {
                return currentHenItem.monoProductIds;
            }
        }
        return new ArrayList<>();
    }

    /**
     * 指定のProductIdの存在する位置を取得する
     * @param baseLabel 基準作品のラベル（nullの場合はすべての作品を検索する）
     * @param productId 検索Productid
     * @param monochrome モノクロモード
     * @return 対象ProductIdに該当するPosition。該当がない場合は0（開始位置）
     */
    public static int findProductPosition(List<WorkItem> workItems, String baseLabel, String productId, boolean monochrome) {
        if(workItems == null) {
            return 0;
        }
        // Counts 1-based pages across all works: a work with another label adds its countItems at
        // once, and a matching work adds one page per product until the id is found. Example:
        // after a skipped work of 3 items, products p then q, q returns 1 + 3 + 1 = 5. A null
        // baseLabel searches every work.
        int pageIndex = 1;
        for(WorkItem po : workItems){
            // 指定作品以外をスキップする
            if(baseLabel != null && !baseLabel.equals(po.getLabel(monochrome))) {
                pageIndex = pageIndex + po.countItems(monochrome);
            } else {
                // 指定作品の話を検索する
                for(HenItem hi : po.getFilteredHenItems(monochrome)){
                    for(ProductItem pi : hi.getProducts(monochrome)){
                        // 指定ProductIdと同じProductIdを見つけた場合はそのまま返却する
                        if(pi.productId.equals(productId)){
                            return pageIndex;
                        } else {
                            // 指定ProductIdではなかった場合は現在ページ数を加算
                            pageIndex = pageIndex + 1;
                        }
                    }
                }
            }
        }
        return 0;
    }

    public static List<MGLightContentsListItem> filterContentsForWork(List<MGLightContentsListItem> contentsList, WorkItem work, int pageNum, boolean monochrome) {
        List<WorkItem> newList = new ArrayList<WorkItem>();
        newList.add(work);
        return filterContents(contentsList, newList, pageNum, monochrome);
    }
    public static List<MGLightContentsListItem> filterContents(List<MGLightContentsListItem> contentsList, List<WorkItem> workItems, int currentPagenum, boolean mMonochromeMode) {
        // 指定位置の話に含まれるコンテンツのみを抽出する
        List<MGLightContentsListItem> displayProductList = new ArrayList<>();
        // The page number goes to getHenItemAt, so it is read as a 0-based hen index; the result
        // keeps contentsList order and holds only items whose short id is in that hen's list,
        // empty when no hen is there.
        List<String> currentViewuProductIds = new ArrayList(ChapterDataUtil.getProductIdsAt(workItems, currentPagenum, mMonochromeMode));

        for (MGLightContentsListItem content : contentsList) {
            if (currentViewuProductIds.contains(content.getShortId())) {
                displayProductList.add(content);
            }
        }
        return displayProductList;
    }

    public static boolean isLastProductId(List<WorkItem> workItems, String baseLabel, String productId, boolean monochrome) {
        if(workItems == null || productId == null || baseLabel == null) {
            return false;
        }
        for (WorkItem currentItem : workItems) {
            if (!baseLabel.equals(currentItem.getLabel(monochrome))) {
                continue ;
            }
            List<HenItem> filteredHens = currentItem.getFilteredHenItems(monochrome);
            if (filteredHens.isEmpty()) {
                // 話が一つもない場合は常にfalseとなる
                return productId.equals(null);
            }
            // Only the first work with the label is checked, and the last product is fetched with
            // getProductCount - 1, so the last filtered hen needs at least one product.
            HenItem lastHen = filteredHens.get(filteredHens.size() - 1);
            ProductItem lastProduct = lastHen.getProducts(monochrome).get(lastHen.getProductCount(monochrome) - 1);
            return productId.equals(lastProduct.productId);
        }
        return false;
    }

    public static void fillNeighbouringWork(List<WorkItem> workItems, String baseLabel, boolean isMonochrome, String[] refs) {
        if(workItems == null || baseLabel == null) {
            return;
        }
        for (WorkItem currentItem : workItems) {
            if (!baseLabel.equals(currentItem.getLabel(isMonochrome))) {
                continue ;
            }
            // Searches the works after the base first, then wraps to the front and stops before
            // it, so the base is never picked; with 4 works and the base at 2, it checks 3, then 0
            // and 1. The first valid one fills refs[0] and refs[1], so refs needs two slots; with
            // none valid, refs is left unchanged.
            for (int index = workItems.indexOf(currentItem) + 1; workItems.size() > index; index++) {
                if (workItems.get(index).isValid(isMonochrome)) {
                    refs[0] = workItems.get(index).getLabel(isMonochrome);
                    refs[1] = workItems.get(index).getFirstProductName(isMonochrome);
                    return;
                }
            }

            // 後ろに該当がない場合は先頭から探す
            for (int index = 0; workItems.indexOf(currentItem) > index; index++) {
                if (workItems.get(index).isValid(isMonochrome)) {
                    refs[0] = workItems.get(index).getLabel(isMonochrome);
                    refs[1] = workItems.get(index).getFirstProductName(isMonochrome);
                    break;
                }
            }
            return ;
        }
    }

    public static String getWorkLabel(boolean isMonochrome, WorkItem workItem1) {
        if (workItem1 == null) {
            return null;
        } else if (isMonochrome) {
            return workItem1.altLabel;
        } else {
            return workItem1.label;
        }
    }
}
