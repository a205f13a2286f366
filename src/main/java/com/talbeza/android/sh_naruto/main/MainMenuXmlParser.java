/*
 * Reads R.xml.main_menu in one forward pass and builds the ItemInfo list for MainDrawerAdapter.
 * The current title is kept as state from tag to tag: each MenuCategory or MenuItem start tag sets
 * it, and each later process tag takes it over unless the process tag sets its own title. A
 * missing resource gives an empty list. A parse error ends the pass and returns the items
 * collected so far.
 */
package com.talbeza.android.sh_naruto.main;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.talbeza.android.sh_naruto.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the drawer menu from xml/main_menu: a MenuCategory tag is a heading, and each process tag
 * inside a MenuItem is one entry with the MenuItem's title (the format of xml/mypage_item).
 */
public class MainMenuXmlParser {

    /**
     * The index order must match getString(0) to getString(3) in readProcess: process, data,
     * targetClass and then title.
     */
    private static final int[] ATTRS = {
            android.R.attr.process,
            android.R.attr.data,
            android.R.attr.targetClass,
            android.R.attr.title};

    static List<MainDrawerAdapter.ItemInfo> parseItems(Context context) {
        List<MainDrawerAdapter.ItemInfo> items = new ArrayList<>();
        XmlResourceParser parser;
        try {
            parser = context.getResources().getXml(R.xml.main_menu);
        } catch (Resources.NotFoundException e) {
            Log.e("PUBLIS", "MainMenuXmlParser:parseItems no menu xml");
            return items;
        }
        try {
            // The title persists until the next MenuCategory or MenuItem, so a process tag
            // directly under a category gets the category's title.
            String title = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equals("MenuCategory") || tag.equals("MenuItem")) {
                    // A MenuItem adds no row itself; only its process tags do.
                    title = readTitle(context, Xml.asAttributeSet(parser));
                    if (tag.equals("MenuCategory")) {
                        MainDrawerAdapter.ItemInfo category = new MainDrawerAdapter.ItemInfo();
                        category.type = MainDrawerAdapter.ItemType.CATEGORY;
                        category.title = title;
                        items.add(category);
                    }
                } else if (tag.equals("process")) {
                    items.add(readProcess(context, Xml.asAttributeSet(parser), title));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("PUBLIS", "MainMenuXmlParser:parseItems " + e.getMessage());
        } finally {
            // The parser is closed on every path, including after a parse error.
            parser.close();
        }
        return items;
    }

    private static String readTitle(Context context, AttributeSet attributes) {
        // A missing title attribute gives null.
        TypedArray array = context.obtainStyledAttributes(attributes, new int[]{android.R.attr.title});
        try {
            return array.getString(0);
        } finally {
            array.recycle();
        }
    }

    private static MainDrawerAdapter.ItemInfo readProcess(Context context, AttributeSet attributes, String title) {
        MainDrawerAdapter.ItemInfo item = new MainDrawerAdapter.ItemInfo();
        // A missing or unknown process value leaves NONE, which the adapter logs, shows with view
        // type -1 and keeps disabled.
        item.type = MainDrawerAdapter.ItemType.NONE;
        item.title = title;
        TypedArray array = context.obtainStyledAttributes(attributes, ATTRS);
        try {
            String process = array.getString(0);
            if ("intent".equals(process)) {
                item.type = MainDrawerAdapter.ItemType.START_ACTIVITY;
            } else if ("initializeSetting".equals(process)) {
                item.type = MainDrawerAdapter.ItemType.INITIALIZE_PREFERENCE;
            } else if ("get_version_number".equals(process)) {
                item.type = MainDrawerAdapter.ItemType.SHOW_VERSION;
            }
            String data = array.getString(1);
            if (data != null) {
                Map<String, Object> extras = new HashMap<>();
                // The data value is stored under the key data.
                extras.put("data", data);
                item.extras = extras;
            }
            String targetClass = array.getString(2);
            if (targetClass != null) {
                try {
                    // An unknown class leaves targetClass null, and the item is still added.
                    item.targetClass = Class.forName(targetClass);
                } catch (ClassNotFoundException e) {
                    Log.e("PUBLIS", "MainMenuXmlParser:readProcess unknown class " + targetClass);
                }
            }
            // The process tag's own title replaces the title taken over from its parent.
            if (array.getString(3) != null) {
                item.title = array.getString(3);
            }
        } finally {
            array.recycle();
        }
        return item;
    }
}
