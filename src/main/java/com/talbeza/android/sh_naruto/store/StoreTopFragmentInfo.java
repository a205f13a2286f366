package com.talbeza.android.sh_naruto.store;

/**
 * The {@link StoreFragmentInfo} of the store top tab: a screen type and no list.
 */
public class StoreTopFragmentInfo extends StoreFragmentInfo {

    public StoreTopFragmentInfo(StoreConfig.StoreScreenType screenType) {
        super(screenType, StoreContentsArrayListCreater.ListCreateType.NONE);
    }
}
