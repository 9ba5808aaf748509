/*
 * Holds one screen configuration: its pages, global strings and sounds, button codes and a custom
 * string map. It loads from JSON text, a stream or a raw resource, writes the same fields back to
 * JSON, and serializes to a byte layout chosen by version number. After any change to the page
 * list, hydrate must run. It moves visible pages ahead of hidden ones, rebuilds visiblePages, and
 * gives every page and element its index and parent links. Binary output depends on binary keys.
 * binaryRepresentationForVersion runs the matching key-assignment step before it writes anything.
 */
package com.ralrevio.common.display;

import android.content.res.Resources;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <u>Synopsis</u>:<br> 
 * A collection of pages that will make up any given screen display.
 * <p>
 * The Display Configuration is populated with Pages that contain DisplayElements, which can contain
 * other DisplayElements.
 */
public class DisplayConfiguration {

    public static final Logger L = new Logger("DisplayConfiguration");

    public String id;

    /**
     * Replaced wholesale by populateFromJson. The binary writers read codes 1, 2, 4 and 8, plus 16
     * for version 3.
     */
    public DisplayButtonCfg buttons = new DisplayButtonCfg();

    /**
     * Only written to JSON, as an object under "custom". It never appears in the binary output.
     */
    public Map<String, String> custom = new HashMap<>();

    public String name = "";

    /**
     * Reordered in place by hydrate, so visible pages come first. In version 3 each page's binary
     * key is its position here.
     */
    public final List<DisplayPage> pages = new ArrayList<>();

    /**
     * Global sound entries looked up by key name. assignBinaryKeysForSection numbers the entries
     * that are not system sounds.
     */
    public final List<DisplayObject> sounds = new ArrayList<>();

    public final List<DisplayObject> strings = new ArrayList<>();

    /**
     * A snapshot rebuilt only by hydrate. Adding to pages directly leaves it stale until hydrate
     * runs again.
     */
    public final List<DisplayPage> visiblePages = new ArrayList<>();

    /**
     * Add a page to the end of the current page list.
     * 
     * @param page the page to add; duplicates are not permitted
     */
    public void addPage(DisplayPage page) {
        L.d("addPage");
        // The check uses the page's equals through List.contains. AssertionError is thrown whether
        // or not assertions are enabled.
        if (pages.contains(page)) throw new AssertionError("Page already exists. Duplicates not permitted");
        pages.add(page);
        // hydrate moves a visible page ahead of any hidden ones. Adding visible B to [A visible, H
        // hidden] gives [A, B, H].
        hydrate();
    }

    /**
     * Creates a byte array of this object and all children.
     * 
     * @param version
     * @throws IOException
     */
    public byte[] binaryRepresentationForVersion(int version) throws IOException {
        L.i("binaryRepresentationForVersion", version);

        // Versions 1 and 2 share per-page byte numbering. Any other value, including 0, falls
        // through to the version 3 layout, which writes that same number as its first byte.
        switch (version) {
            case 1:
            case 2:
                assignBinaryKeysForVersion1or2();
                return binaryRepresentationForVersion1or2(version);
            case 3:
                assignBinaryKeysForVersion3orHigher();
                return binaryRepresentationForVersion3(version);
            default:
                L.e("binaryRepresentationForVersion unrecognized version", version, "Using version3");
                assignBinaryKeysForVersion3orHigher();
                return binaryRepresentationForVersion3(version);
        }
    }

    /**
     * Returns the global sound whose key matches. The cast assumes every sounds entry is a
     * DisplaySound, which is how populateFromJson fills the list.
     */
    public DisplaySound getDisplaySound(String soundKey) {
        for (DisplayObject o : sounds) {
            if (o.getKey().equals(soundKey)) return (DisplaySound) o;
        }

        // The fallback builds a fresh, unlisted object on every call. It is marked source 1, the
        // same marker assignBinaryKeysForSection gives system entries, with the system sound index
        // as its key.
        int index = DisplaySystemSoundKey.fromString(soundKey);

        DisplaySound soundForSoundKey = new DisplaySound();
        soundForSoundKey.setSource(1);
        soundForSoundKey.setBinaryKey(index);

        return soundForSoundKey;
    }

    /**
     * Get the page for an index. 
     * You can use this to get the currently showing page.
     * 
     * @param index
     */
    public DisplayPage getPage(int index) {
        // An index out of range, negative included, is logged and returns null instead of
        // throwing.
        try {
            return pages.get(index);
        } catch (IndexOutOfBoundsException e) {
            L.e("getPage", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get the page associated with an arbitrary string key.
     * 
     * @param pageKey
     */
    public DisplayPage getPage(String pageKey) {
        // Linear scan; the first page with an equal key wins, and the method returns null when
        // none match.
        for (DisplayPage page : pages) {
            if (page.getKey().equals(pageKey)) return page;
        }
        return null;
    }

    /**
     * Returns the live list. Edits made through it bypass hydrate, so visiblePages and the indices
     * go stale.
     */
    public List<DisplayPage> getPages() {
        return pages;
    }

    /**
     * @return the pages not flagged as hidden.
     */
    public List<DisplayPage> getVisiblePages() {
        return visiblePages;
    }

    /**
     * Populates the field of this object from the field of a JSON object, recursively.
     * 
     * @param json
     */
    public void populateFromJson(JSONObject json) {
        // Appends to the existing lists without clearing them, so calling this twice on one object
        // duplicates pages, strings and sounds.
        try {
            buttons = DisplayJsonHelper.buttons(json);
            id = json.optString("id", "");

            name = json.optString("name", "");

            // The current map is passed to the helper as its fallback argument.
            custom = DisplayJsonHelper.queryMap(json, "custom", custom);

            if (json.has("pages")) {
                JSONArray pageJsonArray = json.getJSONArray("pages");
                int numPages = pageJsonArray.length();
                for (int iPage = 0; iPage < numPages; iPage++) {

                    DisplayPage page = DisplayPage.fromJson(pageJsonArray.getJSONObject(iPage));
                    if (page != null) {
                        pages.add(page);
                    } else {
                        // One page that fails to parse aborts everything after it through the
                        // catch below. Strings and sounds are skipped, hydrate never runs, and
                        // earlier pages stay added.
                        throw new JSONException("fromJson DisplayPage.fromJson FAILED");
                    }
                }
            }

            if (json.has("strings")) {
                JSONArray stringJsonArray = json.getJSONArray("strings");
                int numStrings = stringJsonArray.length();
                for (int iElement = 0; iElement < numStrings; iElement++) {
                    // Results are added without a null check, unlike pages.
                    DisplayObject displayObject = DisplayGlobalString.fromJson(stringJsonArray.getJSONObject(iElement));
                    strings.add(displayObject);
                }
            }

            if (json.has("sounds")) {
                JSONArray soundJsonArray = json.getJSONArray("sounds");
                int numSounds = soundJsonArray.length();
                for (int iElement = 0; iElement < numSounds; iElement++) {
                    DisplayObject displayObject = DisplaySound.fromJson(soundJsonArray.getJSONObject(iElement));
                    sounds.add(displayObject);
                }
            }

            // Runs only when every section parsed, ordering pages and indexing elements once for
            // the whole load.
            hydrate();
        } catch (JSONException e) {
            L.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void removePage(DisplayPage page) {
        L.d("removePage", page.getPageIndex());
        pages.remove(page);
        hydrate();
    }

    /**
     * Return the contents of this object and all children as a JSON object
     * 
     * @return JSONObject, or null on failure
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            json.put("buttons", buttons.toJson());

            json.put("id", id);
            json.put("name", name);

            JSONArray pageArray = new JSONArray();
            for (DisplayPage page : pages) {
                pageArray.put(page.toJson());
            }
            json.put("pages", pageArray);

            JSONArray stringArray = new JSONArray();
            for (DisplayObject o : strings) {
                stringArray.put(o.toJson());
            }
            json.put("strings", stringArray);

            JSONArray soundArray = new JSONArray();
            for (DisplayObject o : sounds) {
                soundArray.put(o.toJson());
            }
            json.put("sounds", soundArray);

            JSONObject customMap = new JSONObject();
            for (Map.Entry<String, String> entry : custom.entrySet()) {
                customMap.put(entry.getKey(), entry.getValue());
            }
            json.put("custom", customMap);

            return json;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public String toJsonStr() {
        return toJson().toString();
    }

    @Override
    public String toString() {
        // Shows only the id and the page count.
        return "DisplayConfiguration [id=" + id + ", pages=" + pages.size() + "]";
    }

    /**
     * For STRINGS or SOUNDS, entries whose key is a system key get source 1 and the system index.
     * The rest get source 2 and numbers counting up from 1; a repeated key name reuses the number
     * of its first entry. The returned map lists only these custom names. For example, non-system
     * keys "x", "y", "x" get 1, 2, 1 and the map {x=1, y=2}.
     */
    public final Map<String, Integer> assignBinaryKeysForSection(int sectionCode) {
        List<DisplayObject> section = null;
        Map<String, Integer> keyMap = null;

        switch (sectionCode) {
            case DisplaySection.PAGES:
            case DisplaySection.BITMAPS:
            case DisplaySection.FONTS:
                // PAGES, BITMAPS and FONTS are not keyed here and fail at once.
                throw new AssertionError(DisplaySection.toString(sectionCode));
            case DisplaySection.STRINGS:
                section = strings;
                break;
            case DisplaySection.SOUNDS:
                section = sounds;
                break;
        }

        keyMap = new HashMap<>();

        // Custom numbering starts at 1 and advances only when a new custom name is seen.
        int bkey = 1;

        for (DisplayObject o : section) {

            Integer index = null;
            switch (sectionCode) {
                case DisplaySection.PAGES:
                case DisplaySection.BITMAPS:
                case DisplaySection.FONTS:
                    throw new AssertionError(DisplaySection.toString(sectionCode));
                case DisplaySection.STRINGS:
                    index = DisplaySystemStringKey.fromString(o.getKey());
                    break;
                case DisplaySection.SOUNDS:
                    index = DisplaySystemSoundKey.fromString(o.getKey());
                    break;
            }

            // SYSTEM resource
            if (index > 0) {
                // A positive index means a system resource. It uses none of the custom numbers and
                // is left out of keyMap.
                o.setSource(1);
                o.setBinaryKey(index);

                continue;
            }

            // reuse the key already assigned to an entry with the same name
            Integer bkeyForKeyCandidate = keyMap.get(o.getKey());
            // A name already in keyMap reuses its first number, so duplicate entries share one
            // binary key.
            if (bkeyForKeyCandidate != null) {
                o.setSource(2);
                o.setBinaryKey(bkeyForKeyCandidate);

                continue;
            }

            o.setSource(2);
            o.setBinaryKey(bkey);

            // Recording the name here is what lets later duplicates and the callers' lookups find
            // this number.
            keyMap.put(o.getKey(), o.getBinaryKey());
            bkey++;
        }
        return keyMap;
    }

    /**
     * Page keys count from 0 in list order, and element keys restart at 0 on each page. The
     * counters are bytes, so after 127 the next value is -128. Sources are not set on this path.
     */
    public final void assignBinaryKeysForVersion1or2() {
        {
            byte pageBkey = 0;
            for (DisplayPage page : pages) {
                page.setBinaryKey(pageBkey++);

                byte bkey = 0;
                for (DisplayElement element : page.getAllElements()) {
                    element.setBinaryKey(bkey++);
                }
            }
        }
    }

    public final void assignBinaryKeysForVersion3orHigher() {
        // Strings and sounds are keyed first because the page-sound and element lookups below read
        // the maps they return.
        Map<String, Integer> stringKeys = assignBinaryKeysForSection(DisplaySection.STRINGS);
        Map<String, Integer> soundKeys = assignBinaryKeysForSection(DisplaySection.SOUNDS);

        int pageIndex = 0;
        for (DisplayPage page : pages) {
            // A page's key is its current position, which follows hydrate's visible-first order.
            page.setBinaryKey(pageIndex++);

            int soundSysIndex = DisplaySystemSoundKey.fromString(page.getSoundKey());
            // Any nonzero system index counts as a system sound here.
            if (soundSysIndex != 0) {
                page.setSoundSource(1);
                page.setSoundBinaryKey(soundSysIndex);
            } else {

                Integer keyForKeyCandidate = soundKeys.get(page.getSoundKey());
                if (keyForKeyCandidate != null) {
                    page.setSoundSource(2);
                    page.setSoundBinaryKey(keyForKeyCandidate);
                } else { // not system and not found in custom list of files.
                    // 255 as both source and key marks a sound that is neither a system sound nor
                    // a listed global one.
                    page.setSoundSource(255);
                    page.setSoundBinaryKey(255);
                }
            }

            // Per-page local numbering from 0 counts only elements that resolve to neither a
            // system string nor a global string. For example, [system string S, global string
            // "title", rect R1, rect R2] gives S source 1, title source 2 with its map number, R1
            // source 0 key 0 and R2 key 1.
            int bkey = 0;
            for (DisplayElement element : page.getAllElements()) {

                // SYSTEM resource
                int sysIndex = DisplaySystemStringKey.fromString(element.getKey());
                // Any element type, not only strings, can resolve to a system string key.
                if (sysIndex != 0) {
                    element.setSource(1);
                    element.setBinaryKey(sysIndex);

                    continue;
                }

                Integer keyForKeyCandidate = null;
                // Only string elements consult the global string map. Other types sharing a name
                // fall through to local numbering.
                if (element instanceof DisplayElementString) {
                    keyForKeyCandidate = stringKeys.get(element.getKey());
                }

                // GLOBAL resource
                if (keyForKeyCandidate != null) {
                    element.setSource(2);
                    element.setBinaryKey(keyForKeyCandidate);

                    continue;
                }

                // got here then use local key numbering
                element.setSource(0);
                // Source 0 marks a key that is local to this page.
                element.setBinaryKey(bkey++);
            }
        }
    }

    /**
     * Writes one section: a type byte, then the Encode.uint16_LE forms of the entries' total byte
     * size and of the entry count, then the entries. Two entries of 5 and 7 bytes give size 12 and
     * count 2. An empty list, or a type with no list here, yields zero bytes with no header.
     */
    public final byte[] binaryRepresenstationForSection(int type, int version) throws IOException {
        List<DisplayObject> section = null;

        switch (type) {
            case DisplaySection.STRINGS:
                section = strings;
                break;
            case DisplaySection.SOUNDS:
                section = sounds;
                break;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        if (section != null && !section.isEmpty()) {
            ByteArrayOutputStream entriesStream = new ByteArrayOutputStream();

            int numEntries = 0;
            for (DisplayObject element : section) {
                byte[] data = element.binaryRepresentationForVersion(version);
                // Entries that produce no bytes are skipped and left out of the count.
                if (data != null) {
                    numEntries++;
                    entriesStream.write(data);
                }
            }
            // write(int) emits only the low 8 bits of the section code.
            os.write(type);
            os.write(Encode.uint16_LE(entriesStream.size()));
            os.write(Encode.uint16_LE(numEntries));

            os.write(entriesStream.toByteArray());
        }

        return os.toByteArray();
    }

    public final byte[] binaryRepresentationForVersion1or2(int version) throws IOException {
        // getBytes uses the platform default charset. The length byte below keeps only the low 8
        // bits.
        byte[] nameBytes = id.getBytes();

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Writes the marker 1 for both versions 1 and 2. The real version number reaches only the
        // page serializers.
        os.write(1);
        // length of String
        os.write(nameBytes.length);
        // String
        os.write(nameBytes);
        {
            // number of button codes
            os.write(4);

            // button cfg
            os.write(buttons.getCode(1));
            os.write(buttons.getCode(2));
            os.write(buttons.getCode(4));
            os.write(buttons.getCode(8));

            // number of pages
            os.write(pages.size());
            // array of page data

            for (DisplayPage page : pages) {
                // Page bytes depend on the keys assigned just before this method, in
                // binaryRepresentationForVersion.
                byte[] pageData = page.binaryRepresentationForVersion(version);
                os.write(pageData);
            }
        }

        return os.toByteArray();
    }

    /**
     * Lays out the version byte, the id length and id bytes, the count 5 and five button codes,
     * the page count byte, each page's bytes, and then the string, sound and font sections. A
     * section adds no bytes when it has nothing to write.
     */
    public final byte[] binaryRepresentationForVersion3(int version) throws IOException {
        L.d("binaryRepresentationForVersion3");

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        os.write(version);

        // String
        byte[] nameBytes = id.getBytes();
        os.write(nameBytes.length);
        os.write(nameBytes);

        // number of button codes
        os.write(5);

        // button cfg
        os.write(buttons.getCode(1));
        os.write(buttons.getCode(2));
        os.write(buttons.getCode(4));
        os.write(buttons.getCode(8));
        // The codes are read at the bit values 1, 2, 4, 8 and 16, in that order.
        os.write(buttons.getCode(16));

        // number of pages
        int numPages = pages.size();
        os.write(numPages);

        // The cast keeps the low byte, so 200 pages log as "C8".
        L.i("binaryRepresentationForVersion3 PAGE#", byteToHexString((byte) numPages));

        // array of page data
        for (DisplayPage page : pages) {
            byte[] pageData = page.binaryRepresentationForVersion(version);
            os.write(pageData);
        }

        // array of strings
        byte[] stringStream = binaryRepresenstationForSection(DisplaySection.STRINGS, version);
        os.write(stringStream);

        // array of sounds
        byte[] soundStream = binaryRepresenstationForSection(DisplaySection.SOUNDS, version);
        os.write(soundStream);

        byte[] fontStream = binaryRepresenstationForSection(DisplaySection.FONTS, version);
        os.write(fontStream);

        return os.toByteArray();
    }

    /**
     * Rebuilds the page order and all indices. Call it again after any change to pages or to
     * hidden flags.
     */
    public final void hydrate() {
        L.v("hydrate");

        // No-op guard.
        if (pages == null) {
            return;
        }

        // start by putting visible pages first and hidden ones last
        // does not reorder pages if hydrated more than once.
        visiblePages.clear();
        // The split is stable: visible pages keep their relative order, then hidden ones follow. A
        // second run therefore leaves the order unchanged.
        List<DisplayPage> hiddenPages = new ArrayList<>();
        for (DisplayPage page : pages) {
            if (page.isHidden()) {
                hiddenPages.add(page);
            } else {
                visiblePages.add(page);
            }
        }

        // Clearing and refilling keeps the same list object that getPages callers already hold.
        pages.clear();
        pages.addAll(visiblePages);
        pages.addAll(hiddenPages);

        // Element indices run across the whole configuration rather than restarting on each page.
        int elementIndex = 0;
        int pageCount = pages.size();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            DisplayPage page = pages.get(pageIndex);
            // Each page receives its position after the reorder.
            page.hydrate(pageIndex);

            for (DisplayElement ce: page.getElements()) {
                // A group's children take the indices right after the group. For page elements [A,
                // G with c1 and c2, B], the indices are A=0, G=1, c1=2, c2=3 and B=4, and the next
                // page starts at 5.
                int nextElementIndex = elementIndex + 1;
                ce.hydrate(elementIndex, page, null);
                if (ce instanceof DisplayElementGroup) {
                    DisplayElementGroup cg = (DisplayElementGroup) ce;
                    // Only direct children of a top-level group are visited. Deeper levels receive
                    // no index here.
                    for (DisplayElement gce: cg.getElements()) {
                        gce.hydrate(nextElementIndex, page, cg);
                        nextElementIndex++;
                    }
                }
                elementIndex = nextElementIndex;
            }
        }
    }

    /************************************************************************************
     * static methods
     ************************************************************************************
     */

    public static DisplayConfiguration fromJson(JSONObject jo) {
        // Never returns null. Content errors leave a partially filled object, as in
        // populateFromJson.
        DisplayConfiguration d = new DisplayConfiguration();

        d.populateFromJson(jo);

        return d;
    }

    /**
     * Returns null only when the text is not valid JSON.
     */
    public static DisplayConfiguration fromJson(String str) {
        L.d("fromJsonString");
        try {
            JSONObject jo = new JSONObject(str);
            return fromJson(jo);
        } catch (JSONException e) {
            L.e("fromJsonString " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads a configuration from a raw resource.
     * 
     * @param resources - the resources to read from.
     * @param resourceId - id of the raw resource.
     * @return DisplayConfiguration representing JSON, or null if the resource cannot be opened or reading fails.
     */
    public static DisplayConfiguration fromRawResource(Resources resources, int resourceId) {
        // The stream is closed after parsing, and a failure to close is ignored.
        InputStream inputStream = resources.openRawResource(resourceId);
        if (inputStream == null) {
            return null;
        }
        DisplayConfiguration configuration = fromStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
        }

        return configuration;
    }

    public static DisplayConfiguration fromStream(InputStream is) {
        L.d("fromSteam");
        try {
            // Decodes with the platform default charset. The stream is not closed here, so the
            // caller owns it.
            InputStreamReader reader = new InputStreamReader(is);

            // convert stream to string
            StringBuilder sb = new StringBuilder();
            String line;
            BufferedReader rd = new BufferedReader(reader);
            while ((line = rd.readLine()) != null) {
                // readLine strips line terminators, so the lines are joined with no separator.
                // JSON tolerates this, since its line breaks fall between tokens.
                sb.append(line);
            }

            return fromJson(sb.toString());
        } catch (IOException e) {
            L.e("fromStream " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return a string representation of the byte in hex.
     */
    public static String byteToHexString(byte byte1) {
        // Gives two uppercase hex digits. A negative byte prints as its unsigned value, so (byte)
        // 200 prints "C8".
        return String.format("%02X", byte1);
    }
}
