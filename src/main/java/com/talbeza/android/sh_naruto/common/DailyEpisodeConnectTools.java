/*
 * Turns JSON response bytes into daily episode series, setting and downloadable-content objects,
 * using Gson's streaming JsonReader. Each public method takes the raw bytes and a list owned by
 * the caller, and appends its results to that list instead of returning them; a null byte array
 * only logs and returns. Series objects, whether they come from a bare array or from the
 * "selectable_serials" key of an object, all go through the shared parseSeriesInfo.
 * Downloadable-content arrays are read 20 elements at a time into maps, which
 * parseDownloadableEpisode then filters. The listed syntax, I/O, reader-state and cast exceptions
 * are caught and logged rather than thrown, so callers can judge success only by what was
 * appended.
 */
package com.talbeza.android.sh_naruto.common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A stateless helper with static methods only; the sole state shared between calls is the Gson
 * instance and the map Type below.
 */
public class DailyEpisodeConnectTools {

    /**
     * One Gson instance is shared by every call; Gson keeps no per-call state, so one instance can
     * serve several threads.
     */
    private static final Gson   gson = new Gson();
    /**
     * The anonymous TypeToken subclass keeps the generic Map<String, Object> type at runtime. With
     * it, Gson reads each object into a map whose JSON numbers become Double, strings become
     * String, nested objects become maps and arrays become lists.
     */
    private static final Type   mapType = new TypeToken<Map<String, Object>>() {}.getType();
    
    /**
     * Reads one setting object and skips unknown keys. Once the opening brace has been read,
     * exactly one DailyEpisodeSettingInfo is appended, even when a later field fails to parse. If
     * the bytes do not start with an object, nothing is appended.
     */
    public static void parseEpisodeSettingJson(byte[] dataSrc, List<DailyEpisodeSettingInfo> dateddEpisodeList) {
        if (dataSrc == null) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseEpisodeSettingJson() paramError. dataSrc is null.");
            return;
        }
        
        JsonReader reader = null;
        try {
            InputStream in = new ByteArrayInputStream(dataSrc);
            // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
            reader = new JsonReader(new InputStreamReader(in));
        
            String episodeToken = null;
            String startDate = null;
            String currentDownloadableContents = null;
            String state = null;
            
            // This is the value used when start_volume is absent; the string fields stay null
            // instead.
            int startVolume = 1;
            
            reader.beginObject();
            try {
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("work_id_token")) {
                        episodeToken = reader.nextString();
                    }
                    else if (name.equals("start_date") == true) {
                        startDate = reader.nextString();
                    }
                    else if (name.equals("state") == true) {
                        state = reader.nextString();
                    }
                    else if (name.equals("start_volume") == true) {
                        startVolume = reader.nextInt();
                    }
                    else if (name.equals("current_downloadable_contents") == true) {
                        reader.beginArray();
                        try {
                            // parser.parse(reader) consumes exactly one array element of any kind,
                            // so elements may be objects, strings or numbers.
                            JsonParser parser = new JsonParser();
                            // jsonList is created once per array, so it keeps growing across
                            // batches. An empty array never enters the loop and leaves
                            // currentDownloadableContents null.
                            List<Object> jsonList = new ArrayList<Object>();
                            while (reader.hasNext()) {
                                // current_downloadable_contents is read in batches of up to 20
                                // elements. The field is set from the toString text of all
                                // elements read so far after each batch.
                                final int LOAD_JSON_MAX = 20;
                                
                                for (int i = 0; i < LOAD_JSON_MAX; i++) {
                                    if (reader.hasNext() == true) {
                                        jsonList.add(parser.parse(reader));
                                    }
                                    else {
                                        break;
                                    }
                                }
                                // List.toString joins the compact JSON text of each element with
                                // ", " inside brackets. For example, two objects give [{"k":"v"},
                                // {"k":"w"}], which is itself JSON array text of the shape
                                // parseCurrentDownloadableEpisode reads.
                                currentDownloadableContents = jsonList.toString(); 
                            }
                        }
                        finally {
                            reader.endArray();
                        }
                    }
                    else {
                        // skipValue consumes a whole nested object or array, so unknown keys
                        // holding structures do not leave the reader out of step.
                        reader.skipValue();
                    }
                }
            }
            finally {
                // The setting is added even if reading the object stops early
                dateddEpisodeList.add(new DailyEpisodeSettingInfo(episodeToken, startDate, startVolume, currentDownloadableContents, state));
                reader.endObject();
            }
        }
        catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseEpisodeSettingJson() JsonSyntaxException parse error.");
            e.printStackTrace();
        }
        catch (JsonIOException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseEpisodeSettingJson() JsonIOException parse error.");
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseEpisodeSettingJson() IllegalStateException parse error.");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseEpisodeSettingJson() IOException parse error.");
            e.printStackTrace();
        }
        catch (ClassCastException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseEpisodeSettingJson() ClassCastException parse error.");
            e.printStackTrace();
        }
        finally {
            // reader is null only if building it failed. Closing it also closes the byte stream
            // beneath it.
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSettingJson() reader close error.");
                }
            }
        }
        
    }

    /**
     * Reads a top-level array of series objects. Each element goes through parseSeriesInfo, and
     * null results are dropped.
     */
    public static void parseDailyEpisodeSeriesJson(byte[] dataSrc, List<DailyEpisodeSeriesInfo> dateddEpisodeList) {
        if (dataSrc == null) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() paramError. dataSrc is null.");
            return;
        }

        // Entries collect in this local list and reach the caller only after every element has
        // been read, so an error partway through leaves dateddEpisodeList unchanged.
        List<DailyEpisodeSeriesInfo> seriesInfoList = new ArrayList<>();
        
        JsonReader reader = null;
        try {
            InputStream in = new ByteArrayInputStream(dataSrc);
            reader = new JsonReader(new InputStreamReader(in));

            reader.beginArray();
            try {
                while (reader.hasNext()) {
                    DailyEpisodeSeriesInfo info = parseSeriesInfo(reader);
                    if (info != null) {
                        seriesInfoList.add(info);
                    }
                }

                dateddEpisodeList.addAll(seriesInfoList);
            }
            finally {
                reader.endArray();
            }
        }
        catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() JsonSyntaxException parse error.");
            e.printStackTrace();
        }
        catch (JsonIOException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() JsonIOException parse error.");
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() IllegalStateException parse error.");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() IOException parse error.");
            e.printStackTrace();
        }
        catch (ClassCastException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() ClassCastException parse error.");
            e.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() reader close error.");
                }
            }
        }
    }

    /**
     * Reads an object and takes series only from its "selectable_serials" array; every other key
     * is skipped. If that key is absent, nothing is appended.
     */
    public static void parseNotRegisteredResponseJson(byte[] dataSrc, List<DailyEpisodeSeriesInfo> dateddEpisodeList) {
        if (dataSrc == null) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() paramError. dataSrc is null.");
            return;
        }

        // As in parseDailyEpisodeSeriesJson, results are held back until the whole array has been
        // read.
        List<DailyEpisodeSeriesInfo> seriesInfoList = new ArrayList<>();
        
        JsonReader reader = null;
        try {
            InputStream in = new ByteArrayInputStream(dataSrc);
            reader = new JsonReader(new InputStreamReader(in));
            
            reader.beginObject();
            try {
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("selectable_serials")) {
                        reader.beginArray();
                        try {
                            while (reader.hasNext()) {
                                DailyEpisodeSeriesInfo info = parseSeriesInfo(reader);
                                if (info != null) {
                                    seriesInfoList.add(info);
                                }
                            }

                            dateddEpisodeList.addAll(seriesInfoList);
                        }
                        finally {
                            reader.endArray();
                        }
                    }
                    else {
                        reader.skipValue();
                    }
                }
            }
            finally {
                reader.endObject();
            }
        }
        catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() JsonSyntaxException parse error.");
            e.printStackTrace();
        }
        catch (JsonIOException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() JsonIOException parse error.");
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() IllegalStateException parse error.");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() IOException parse error.");
            e.printStackTrace();
        }
        catch (ClassCastException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() ClassCastException parse error.");
            e.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() reader close error.");
                }
            }
        }
    }

    /**
     * Consumes exactly one series object, including every nested value. Returns null when
     * latest_serial_volume is JSON null, or when work.work_id_token is missing or empty. A missing
     * latest_serial_volume leaves serialVolume at 0. IOException and reader-state errors propagate
     * to the calling public method, which then abandons the whole array.
     */
    private static DailyEpisodeSeriesInfo parseSeriesInfo(JsonReader reader) throws IOException {
        
        String                          episodeToken = null;
        String                          title = null;
        String                          individualToken = null;
        String                          imageUrl = null;
        int                             serialVolume = 0;
        boolean                         volumeIsNull = false;
        
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("individual_sequential_delivery_id") == true) {
                // nextString also accepts a numeric JSON value and returns its text, so a numeric
                // id 12 gives "12".
                individualToken = reader.nextString();
            }
            else if (name.equals("latest_serial_volume") == true) {
                // The rest of the object is still read, so the reader stays on the next series.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    volumeIsNull = true;
                }
                else {
                    serialVolume = reader.nextInt();
                }
            }
            else if (name.equals("work") == true) {
                // "work" holds the token, the title and a nested image object; only image.url is
                // kept from the image.
                reader.beginObject();
                while (reader.hasNext()) {
                    String workName = reader.nextName();
                    if (workName.equals("work_id_token") == true) {
                        episodeToken = reader.nextString();
                    }
                    else if (workName.equals("title") == true) {
                        title = reader.nextString();
                    }
                    else if (workName.equals("image") == true) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String imageName = reader.nextName();
                            if (imageName.equals("url")) {
                                imageUrl = reader.nextString();
                            }
                            else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                    else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked after endObject so that the object is consumed before the entry is dropped.
        if (volumeIsNull) {
            return null;
        }
        
        // An empty token counts as missing, so "work_id_token":"" yields null.
        if (episodeToken != null && episodeToken.length() > 0) {
            return new DailyEpisodeSeriesInfo(individualToken, episodeToken, title, serialVolume, imageUrl);
        }
        
        return null;
    }
    
    /**
     * Reads a top-level array of content objects in batches of up to 20. Each batch is decoded
     * into maps, validated by parseDownloadableEpisode and appended before the next batch is read.
     * For example, 45 elements form batches of 20, 20 and 5. If a later batch fails, entries from
     * earlier batches stay in contentsInfoList, while the failing batch and anything after it are
     * lost.
     */
    public static void parseCurrentDownloadableEpisode(byte[] dataSrc, List<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> contentsInfoList) {
        if (dataSrc == null) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseCurrentDownloadableEpisode() paramError. dataSrc is null.");
            return;
        }

        final int LOAD_JSON_MAX = 20;

        // This list is reused for every batch and is cleared before each call, because
        // parseDownloadableEpisode only appends to it.
        ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> contentsInfoBuf = new ArrayList<>();
        
        JsonReader reader = null;
        try {
            InputStream in = new ByteArrayInputStream(dataSrc);
            reader = new JsonReader(new InputStreamReader(in));

            reader.beginArray();
            try {
                while (reader.hasNext()) {
                    ArrayList<Object> mapList = new ArrayList<Object>();
                    
                    for (int i = 0; i < LOAD_JSON_MAX; i++) {
                        if (reader.hasNext()) {
                            // fromJson with a reader reads just the next array element into a map
                            // and leaves the reader positioned after it.
                            Map<String, Object> map = gson.fromJson(reader, mapType);
                            mapList.add(map);
                        }
                        else {
                            break;
                        }
                    }
                    
                    // Without this clear, entries from the previous batch would be added to
                    // contentsInfoList a second time.
                    contentsInfoBuf.clear();
                    parseDownloadableEpisode(mapList, contentsInfoBuf);
                    
                    contentsInfoList.addAll(contentsInfoBuf);
                }
            }
            finally {
                reader.endArray();
            }
        }
        catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseCurrentDownloadableEpisode() JsonSyntaxException parse error.");
            e.printStackTrace();
        }
        catch (JsonIOException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseCurrentDownloadableEpisode() JsonSyntaxException parse error.");
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseCurrentDownloadableEpisode() JsonSyntaxException parse error.");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseCurrentDownloadableEpisode() JsonSyntaxException parse error.");
            e.printStackTrace();
        }
        catch (ClassCastException e) {
            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseCurrentDownloadableEpisode() JsonSyntaxException parse error.");
            e.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() reader close error.");
                }
            }
        }
        
    }
    
    /**
     * Keeps only maps that hold a non-empty work_id_token, a serial_volume of at least 1 after
     * truncation, a non-empty content_id_token and a non-empty individual_sequential_delivery_id.
     * Any other map logs a warning and is skipped, and input order is kept. The checks run in that
     * order, so only the first missing or invalid field is logged.
     */
    private static void parseDownloadableEpisode(ArrayList<Object> mapList, ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> contentsInfoList) {
        
        // The double cast through a raw ArrayList retypes the list without a check; each element
        // is cast to Map only when the loop takes it.
        for (Map<String, Object> map : (ArrayList<Map<String, Object>>) (ArrayList) mapList) {
            if (map.get("work_id_token") != null) {
                // The String cast throws ClassCastException when the value is a number or any
                // other non-string type, which aborts the whole batch in the caller.
                String token = (String)map.get("work_id_token");
                if (token.length() == 0) {
                    Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() serial_name length 0.");
                    continue;
                }
                if (map.get("serial_volume") != null) {
                    // Gson's Object adapter returns every JSON number as a Double. The int cast
                    // truncates, so 2.9 becomes 2 and 0.5 becomes 0, which the check below
                    // rejects.
                    double serial = (Double)map.get("serial_volume");
                    int serialVolume = (int) serial;
                    if (serialVolume <= 0) {
                        Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() serial_volume value is invalid.");
                        continue;
                    }
                    if (map.get("content_id_token") != null) {
                        String contentIdToken = (String)map.get("content_id_token");
                        if (contentIdToken.length() == 0) {
                            Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() content_id_token length 0.");
                            continue;
                        }

                        if (map.get("individual_sequential_delivery_id") != null) {
                            Object object = map.get("individual_sequential_delivery_id");
                            // toString accepts any value type. A string id stays as it is, while a
                            // numeric id such as 12 arrives as a Double and becomes "12.0".
                            String individualToken = object.toString();
                            if (individualToken.length() == 0) {
                                Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() content_id_token length 0.");
                                continue;
                            }
                            DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo contents = new DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo(individualToken, token, contentIdToken, serialVolume);
                            contentsInfoList.add(contents);
                        }
                        else {
                            Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() content_id_token not found.");
                        }
                    }
                    else {
                        Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() content_id_token not found.");
                    }
                }
                else {
                    Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() serial_volume not found.");
                }
            }
            else {
                Log.w("PUBLIS", "DailyEpisodeConnectTools::parseDownloadableEpisode() serial_name not found.");
            }
        }
    }
    
}
