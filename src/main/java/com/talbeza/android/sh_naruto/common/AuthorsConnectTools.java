/*
 * Streams a JSON response with Gson's JsonReader, takes total_pages from the top-level object, and
 * turns each element of its authors array into an AuthorsGetItemInfo appended to the caller's
 * list. parseAuthorsJson walks the top-level keys and reads author elements as generic maps in
 * groups of up to 20. It hands each group to parseAuthors, which checks the required keys and
 * builds the items. Parse failures are logged and reported as 0, but items appended before the
 * failure stay in the caller's list.
 */
package com.talbeza.android.sh_naruto.common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AuthorsConnectTools {
    /**
     * Value holding one author's fields; role is an empty string when the source element has no
     * role or a null one.
     */
    public static class AuthorsGetItemInfo {
        public final int id;
        public final String name;
        public final String nameKana;
        public final String role;

        public AuthorsGetItemInfo(int id, String name, String nameKana, String role) {
            this.id = id;
            this.name = name;
            this.nameKana = nameKana;
            this.role = role;
        }
    }
    
    /**
     * Each author element is read as Map<String, Object>; with Gson's default handling, JSON
     * numbers in such maps become Double, which is why parseAuthors casts id to Double.
     */
    private final Gson gson = new Gson();
    private final Type mapType = new TypeToken<Map<String, Object>>() {}.getType();

    /**
     * Parse bookshopXMLResult and append found authors to list.<br>
     * Return total_pages, or 0 if error
     */
    public final int parseAuthorsJson(byte[] bookshopXMLResult, List<AuthorsGetItemInfo> list) {
        // Null input returns the same 0 as a parse error and leaves the list untouched.
        if (bookshopXMLResult == null) {
            Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() param error");
            return 0;
        }

        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bookshopXMLResult)));

            // Stays 0 when the key is absent, so a response without total_pages cannot be told
            // apart from a failure.
            int total_pages = 0;
            // The body must start with a JSON object; anything else throws IllegalStateException,
            // which is caught below and gives 0.
            reader.beginObject();
            try {
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.equals("total_entries")) {
                        reader.skipValue();
                    } else if (key.equals("total_pages")) {
                        total_pages = reader.nextInt();
                    } else if (key.equals("authors")) {
                        reader.beginArray();
                        try {
                            ArrayList<Object> authors = new ArrayList<Object>();
                            while (reader.hasNext()) {
                                // read the authors in batches of up to 20 entries
                                for (int i = 0; i < 20; ++i) {
                                    if (!reader.hasNext()) {
                                        break;
                                    }
                                    // Consumes one whole array element from the stream; an element
                                    // that is not a JSON object makes Gson throw, and the method
                                    // returns 0.
                                    Object author_info = gson.fromJson(reader, mapType);
                                    authors.add(author_info);
                                }
                                ArrayList<AuthorsGetItemInfo> result_infos = new ArrayList<AuthorsGetItemInfo>();
                                parseAuthors(authors, result_infos);
                                list.addAll(result_infos);
                                // Cleared so the next batch does not convert and append the same
                                // maps again.
                                authors.clear();
                            }
                        } finally {
                            // Consuming the closing bracket here lets the outer loop continue with
                            // the next top-level key.
                            reader.endArray();
                        }
                    } else {
                        reader.skipValue();
                    }
                }
            } finally {
                reader.endObject();
            }
            return total_pages;
        } catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() JsonSyntaxException parse error");
            e.printStackTrace();
            return 0;
        } catch (JsonIOException e) {
            Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() JsonIOException parse error");
            e.printStackTrace();
            return 0;
        } catch (IllegalStateException e) {
            Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() IllegalStateException parse error");
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() IOException parse error");
            e.printStackTrace();
            return 0;
        } catch (ClassCastException e) {
            Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() ClassCastException parse error");
            e.printStackTrace();
            return 0;
        } finally {
            // The reader is closed on every path, error returns included; a failure to close is
            // only logged and does not change the returned value.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() reader close error");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entries missing id, name or name_kana, or with an empty name, are skipped with a warning
     * rather than failing the whole parse; role is optional.
     */
    private static void parseAuthors(ArrayList<Object> authorsObjList, ArrayList<AuthorsGetItemInfo> infoList) {
        for (Object authorObject : authorsObjList) {
            Map authorsMap = (Map) authorObject;
            String role = "";

            // id
            if (!authorsMap.containsKey("id")) {
                Log.w("PUBLIS", "AuthorsConnectTools::parseAuthors() id not found");
                continue;
            }
            // A JSON number such as 12 arrives as 12.0 and is truncated to 12; an id of another
            // type throws ClassCastException, which parseAuthorsJson catches and turns into a 0
            // result.
            int id = ((Double) authorsMap.get("id")).intValue();

            // name
            if (!authorsMap.containsKey("name")) {
                Log.w("PUBLIS", "AuthorsConnectTools::parseAuthors() name not found");
                continue;
            }
            String name = (String) authorsMap.get("name");
            if (name.length() == 0) {
                Log.w("PUBLIS", "AuthorsConnectTools::parseAuthors() authorName lenght is 0");
                continue;
            }

            // name_kana
            if (!authorsMap.containsKey("name_kana")) {
                Log.w("PUBLIS", "AuthorsConnectTools::parseAuthors() name_kana not found");
                continue;
            }
            // Only the key's presence is checked, so a JSON null passes and is stored as a null
            // nameKana.
            String nameKana = (String) authorsMap.get("name_kana");

            // role
            if (authorsMap.get("role") == null) {
                Log.w("PUBLIS", "AuthorsConnectTools::parseAuthors() role not found");
            } else {
                role = (String) authorsMap.get("role");
                if (role.length() == 0) {
                    Log.w("PUBLIS", "AuthorsConnectTools::parseAuthors() role lenght is 0");
                }
            }

            infoList.add(new AuthorsGetItemInfo(id, name, nameKana, role));
        }
    }
}
