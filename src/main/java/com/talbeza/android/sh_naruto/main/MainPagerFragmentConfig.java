/*
 * Holds the static table from FragmentType to the FragmentBuilder that creates it, filled once
 * when the class loads.
 */
package com.talbeza.android.sh_naruto.main;

import com.talbeza.android.sh_naruto.store.StoreFragment;

import java.util.HashMap;
import java.util.Map;

public class MainPagerFragmentConfig {
    public enum FragmentType {
        NONE,
        // StoreFragment
        STORE_FRAGMENT,
    }

    final static Map<FragmentType, MainPagerFragmentBuilder.FragmentBuilder> builders;
    static {
        builders = new HashMap<>();
        // The key is the builder's own getFragmentType, so the entry always matches the type that
        // builder reports.
        builders.put(StoreFragment.sStoreViewFragmentBuilder.getFragmentType(), StoreFragment.sStoreViewFragmentBuilder);
    }
}
