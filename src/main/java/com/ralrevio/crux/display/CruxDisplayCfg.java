/*
 * Holds an ordered list of display pages and a counter that hands out page IDs, builds default
 * page layouts for each device type, and converts a whole config to and from a binary encoding and
 * JSON. All mutable state lives in one MustLock instance, and every instance method that touches
 * it synchronizes on that object. Java monitors are reentrant, so setPageIncluded can call indexOf
 * and nextPageId while it already holds the lock. New pages normally take their ID from nextPageId
 * and go in through addPage, which turns away an ID that is already present. The static decode and
 * fromJson methods restore the stored counter first and then add each page; the getDefault family
 * and the private createDefault helpers build starting layouts, trimming each page's fields to the
 * limit its page type reports for the device type.
 */
package com.ralrevio.crux.display;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ordered set of display pages, and the next free page ID, for one display configuration.
 */
public class CruxDisplayCfg {
    /**
     * Shared logger used by the static factory and decode methods as well as by instance methods;
     * log() takes its own Logger parameter, which shadows this one inside that method.
     */
    private static final Logger L = new Logger("CruxDisplayCfg");


    /**
     * Single lock object that also owns the page list and the ID counter; touch those fields only
     * inside synchronized (ML), except on a config no other thread can see yet, as decode and
     * fromJson do.
     */
    private final MustLock ML = new MustLock();

    public CruxDisplayCfg() {
    }

    /** Adds a default display page to the config. @see {@link #getDefault} */
    public CruxDisplayPage addDefaultPage(CruxDisplayPageType pageType, int boltType) {
        // A fresh ID is taken first, so the counter advances even if addPage below turns the page
        // away; the page is returned whatever addPage reports.
        CruxDisplayPage page = getDefault(pageType, nextPageId(), boltType);
        L.i("addDefaultPage", pageType, page);
        addPage(page);
        return page;
    }

    /**
     * Add the display page to the config.
     *
     * @return true if page added, false if the page ID already exists in the config.
     */
    public boolean addPage(CruxDisplayPage page) {
        // The duplicate check and the append happen within one lock hold, so two threads cannot
        // both pass the check for the same ID.
        synchronized (ML) {
            if (exists(page.getId())) {
                L.e("addPage page ID exists", page);
                return false;
            }

            // Appends, so pages keep the order in which they were added.
            ML.pages.add(page);
        }
        return true;
    }

    /**
     * Add the display page to the config.
     *
     * @return true if page added, false if the page ID already exists in the config.
     */
    public boolean addPage(int index, CruxDisplayPage page) {
        // Same atomic check-then-insert as the appending overload.
        synchronized (ML) {
            if (exists(page.getId())) {
                L.e("addPage page ID exists", page);
                return false;
            }

            // Inserts at the given position and shifts later pages along; the index goes to the
            // list unchanged.
            ML.pages.add(index, page);
        }
        return true;
    }

    /**
     * Builds a copy by encoding this config to bytes and decoding them again, so the copy gets the
     * same counter and pages rebuilt from the encoding.
     */
    public CruxDisplayCfg copy() {
        byte[] bytes = encode();

        Decoder decoder = new Decoder(bytes);

        try {
            return decode(decoder);
        } catch (Exception e) {
            // On any decode failure an assertion is logged and null is returned, so callers must
            // handle a null copy.
            Log.assert_("CruxDisplayCfg copy failed");
            e.printStackTrace();
            return null;
        }
    }

    public byte[] encode() {
        Encoder encoder = new Encoder();
        encode(encoder);
        return encoder.toByteArray();
    }

    /**
     * Layout: format marker 0, nextPageId as uint16, page count as uint8, then each page's own
     * encoding in list order; decode reads the parts back in this order.
     */
    public void encode(Encoder encoder) {
        encoder.format(0);

        // The counter and the pages are written within one lock hold, so they describe the same
        // moment.
        synchronized (ML) {
            encoder.uint16(ML.nextPageId);

            encoder.uint8(ML.pages.size());
            for (CruxDisplayPage page : ML.pages) {
                page.encode(encoder);
            }
        }
    }

    /**
     * For each requested type, only the first page of that type is collected, through getPage;
     * types with no page are logged and skipped. The result is a HashSet, so list order is not
     * kept, and asking for the same type twice yields one entry. Empty input gives an empty set.
     */
    public Collection<CruxDisplayPage> getDisplayPagesWithType(CruxDisplayPageType... requiredTypes) {
        Set<CruxDisplayPage> pages = new HashSet<>();

        for (CruxDisplayPageType pageType : requiredTypes) {
            CruxDisplayPage page = getPage(pageType);
            if (page != null) {
                pages.add(page);
            } else {
                L.e("getDisplayPages page", pageType, "null");
            }
        }

        return pages;
    }

    public CruxDisplayPage getPage(int index) {
        synchronized (ML) {
            return ML.pages.get(index);
        }
    }

    /**
     * Linear scan that returns the first page whose type matches, or null when none does.
     */
    public CruxDisplayPage getPage(CruxDisplayPageType pageType) {
        synchronized (ML) {
            for (CruxDisplayPage page : ML.pages) {
                if (page.getPageType() == pageType) {
                    return page;
                }
            }
        }
        return null;
    }

    public int getPageCount() {
        synchronized (ML) {
            return ML.pages.size();
        }
    }

    /**
     * Same scan keyed on page ID: returns the first match, or null.
     */
    public CruxDisplayPage getPageWithId(int id) {
        synchronized (ML) {
            for (CruxDisplayPage page : ML.pages) {
                if (page.getId() == id) {
                    return page;
                }
            }
        }
        return null;
    }

    /**
     * Builds a filtered snapshot. A page is dropped if its type belongs to a category whose
     * supported flag is false, or if the page is disabled. For example, a map page is skipped when
     * mapPageSupported is false, even if it is enabled. The pages that remain keep their list
     * order.
     */
    public ReadOnlyArray getPages(boolean kickrPageSupported,
                                  boolean lapPageSupported,
                                  boolean climbPageSupported,
                                  boolean mapPageSupported,
                                  boolean segmentPageSupported,
                                  boolean plannedWorkoutPageSupported,
                                  boolean pedalMonitorPageSupported) {
        synchronized (ML) {
            Array<CruxDisplayPage> pages = new Array<>();

            for (CruxDisplayPage page : ML.pages) {
                CruxDisplayPageType pageType = page.getPageType();

                if (pageType.isKickr() && !kickrPageSupported) continue;
                if (pageType.isLap() && !lapPageSupported) continue;
                if (pageType.isClimb() && !climbPageSupported) continue;
                if (pageType.isSegment() && !segmentPageSupported) continue;
                if (pageType.isMap() && !mapPageSupported) continue;
                if (pageType.isPlannedWorkout() && !plannedWorkoutPageSupported) continue;
                if (pageType.isElemntPedalMonitor() && !pedalMonitorPageSupported) continue;
                if (!page.isEnabled()) continue;

                pages.add(page);
            }

            return new ReadOnlyArray(pages);
        }
    }

    /**
     * Wraps the page list in a read-only view with no filtering, so disabled and unsupported pages
     * are included.
     */
    public ReadOnlyArray getPages() {
        synchronized (ML) {
            return new ReadOnlyArray(ML.pages);
        }
    }

    /**
     * Returns the position of the first page of the given type, or -1 if there is none;
     * setPageIncluded uses the -1 case to decide whether to add a page.
     */
    public int indexOf(CruxDisplayPageType pageType) {
        synchronized (ML) {
            final int count = ML.pages.size();
            for (int i = 0; i < count; i++) {
                CruxDisplayPage page = ML.pages.get(i);
                if (page.getPageType() == pageType) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Writes the config at debug level through the caller's Logger. The page count and each page
     * are read in separate calls, each taking the lock on its own.
     */
    public void log(String msg, Logger L) {
        L.d("==========", msg, "==========");

        int pageCount = getPageCount();
        L.d("Page Count:", pageCount);
        for (int i = 0; i < pageCount; i++) {
            CruxDisplayPage page = getPage(i);

            String title = page.getTitle();
            // Titles that are blank after trimming print as a placeholder, so each line still
            // names the page.
            if (title.trim().isEmpty()) {
                title = "<NoTitle>";
            }
            L.d("  ", title, "id=", page.getId());
            L.d("  ", page.getPageType());
            int defnCount = page.getDefnCount();
            L.d("    Defn Count:", defnCount);
            L.d("    Enabled   :", page.isEnabled());
            for (int j = 0; j < defnCount; j++) {
                L.d("    ", page.getDefn(j));
            }
        }
        L.d("=========================================");
    }

    /**
     * Post-increment returns the current value and then advances it; on a fresh config the first
     * calls give 0, 1, 2. Every call uses up an ID whether or not a page with that ID is kept.
     */
    public int nextPageId() {
        synchronized (ML) {
            return ML.nextPageId++;
        }
    }

    /**
     * Returns whatever the list's remove reports for this page.
     */
    public boolean removePage(CruxDisplayPage page) {
        synchronized (ML) {
            return ML.pages.remove(page);
        }
    }

    /**
     * Returns the page that was at that position.
     */
    public CruxDisplayPage removePage(int pageIndex) {
        synchronized (ML) {
            return ML.pages.remove(pageIndex);
        }
    }

    /**
     * Includes or excludes pages of the specified type in this profile.
     * <p>
     * When including: if the profile already includes a page of the specified type this does nothing,
     * otherwise a default page of that type is added.
     * </p><p>
     * When excluding: all pages of the specified type are removed.
     *
     * @return true if a page was added or removed, false if nothing changed.
     */
    public boolean setPageIncluded(CruxDisplayPageType pageType, boolean included, int boltType) {
        // Holding ML for the whole call keeps the check-then-add and the scan-and-remove atomic;
        // the nested indexOf and nextPageId calls lock ML again, which the reentrant monitor
        // allows.
        synchronized (ML) {
            if (included) {
                if (indexOf(pageType) == -1) {
                    CruxDisplayPage page = getDefault(pageType, nextPageId(), boltType);
                    L.i("setPageIncluded adding page", page);
                    // Appended directly to the list rather than through addPage, so no
                    // duplicate-ID scan runs here.
                    ML.pages.add(page);
                    return true;
                } else {
                    return false;
                }
            } else {
                boolean changed = false;

                // An explicit iterator lets pages be removed during the scan; every page of the
                // type is removed, not just the first.
                Iterator<CruxDisplayPage> iter = ML.pages.iterator();
                while (iter.hasNext()) {
                    CruxDisplayPage page = iter.next();
                    if (page.getPageType() == pageType) {
                        L.i("setPageIncluded removing page", page);
                        changed = true;
                        iter.remove();
                    }
                }
                return changed;
            }
        }
    }

    /**
     * Produces an object with nextPageId and a pages array in list order, each entry from the
     * page's own toJson; fromJson reads the same keys.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject rv = new JSONObject();
        JSONArray pages = new JSONArray();

        synchronized (ML) {

            rv.put("nextPageId", ML.nextPageId);

            for (final CruxDisplayPage page : ML.pages) {
                JSONObject jpage = page.toJson();
                pages.put(jpage);
            }
        }

        rv.put("pages", pages);

        return rv;
    }

    @Override
    public String toString() {
        return "CruxDisplayCfg [pages=" + ML.pages.size() + "]";
    }

    /**
     * Linear ID scan used by both addPage overloads; taking the lock again inside their lock hold
     * is allowed because the monitor is reentrant.
     */
    private boolean exists(int pageId) {
        synchronized (ML) {
            for (CruxDisplayPage page : ML.pages) {
                if (page.getId() == pageId) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reads the layout that encode writes. The counter is restored as stored and is not recomputed
     * from the pages. Pages that decode to null are logged and skipped, and addPage drops any page
     * whose ID repeats an earlier one, so the result can hold fewer pages than the stored count.
     * Exceptions from the decoder propagate; decodeSafe and copy catch them.
     */
    public static CruxDisplayCfg decode(Decoder decoder) {
        decoder.format(0);

        CruxDisplayCfg cfg = new CruxDisplayCfg();
        cfg.ML.nextPageId = decoder.uint16();
        int pageCount = decoder.uint8();
        for (int i = 0; i < pageCount; i++) {
            CruxDisplayPage page = CruxDisplayPage.decode(decoder);
            if (page != null) {
                cfg.addPage(page);
            } else {
                L.e("decode CruxDisplayPage decode FAILED", i);
            }
        }
        return cfg;
    }

    /**
     * Turns any exception from decode into a logged error and a null result.
     */
    public static CruxDisplayCfg decodeSafe(Decoder decoder) {
        try {
            return decode(decoder);
        } catch (Exception e) {
            L.e("decodeSafe Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a config from the keys that toJson writes. A missing or non-integer nextPageId, or a
     * missing pages array, raises JSONException from the org.json getters.
     */
    public static CruxDisplayCfg fromJson(JSONObject jcfg) throws JSONException {
        CruxDisplayCfg rv = new CruxDisplayCfg();

        rv.ML.nextPageId = jcfg.getInt("nextPageId");

        JSONArray pages = jcfg.getJSONArray("pages");
        if (pages != null) {
            int count = pages.length();
            for (int i = 0; i < count; i++) {
                JSONObject jpage = pages.getJSONObject(i);
                if (jpage == null) {
                    L.e("fromJson no page at", i);
                    continue;
                }

                CruxDisplayPage page = CruxDisplayPage.fromJson(jpage);

                // Pages with an ID already present are dropped here by addPage's check.
                rv.addPage(page);
            }
        }

        // A config that ends with zero pages is rejected, whether the array was empty or every
        // entry was dropped.
        if (rv.getPageCount() == 0) {
            throw new JSONException("CruxDisplayCfg.fromJson no pages");
        }

        return rv;
    }

    /**
     * Parses the string, then, if the result has no planned-workout page, appends a default one
     * built for ELEMNT with the next free ID, so a config stored without that page gains it on
     * load.
     */
    public static CruxDisplayCfg fromJson(String json) throws JSONException {
        CruxDisplayCfg rv = fromJson(new JSONObject(json));

        CruxDisplayPageType plannedWorkoutType = CruxDisplayPageType.BOLTAPP_PLANNED_WORKOUT;
        CruxDisplayPage plannedWorkoutPage = rv.getPage(plannedWorkoutType);
        if (plannedWorkoutPage == null) {
            rv.addDefaultPage(plannedWorkoutType, CruxBoltType.ELEMNT);
        }

        return rv;
    }


    /**
     * Builds a fresh config for a device type. ELEMNT, BOLT and RIVAL get lap, workout, climb,
     * map, kickr and planned-workout pages with IDs 0 to 5, then segment and pedal-monitor pages
     * if requested, each taking the next ID. With both flags set, the pedal-monitor page gets ID
     * 7; with only that flag, it gets 6. Unknown types log an assertion and get an empty config.
     */
    public static CruxDisplayCfg getDefault(boolean includeSegmentPage, boolean includePedalMonitorPage, int boltType) {

        switch (boltType) {
            case CruxBoltType.ELEMNT:
            case CruxBoltType.BOLT:
            case CruxBoltType.RIVAL:
                CruxDisplayCfg cfg = new CruxDisplayCfg();

                cfg.addPage(createDefaultLapPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultWorkoutPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultClimbPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultMapPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultKickrPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultPlannedWorkoutPage(cfg.nextPageId(), boltType));

                if (includeSegmentPage) {
                    cfg.addPage(createDefaultSegmentPage(cfg.nextPageId(), boltType));
                }

                if (includePedalMonitorPage) {
                    cfg.addPage(createDefaultPedalMonitorPage(cfg.nextPageId(), boltType));
                }

                return cfg;

            case CruxBoltType.MINI:
            case CruxBoltType.ROAM:
                // A warning is logged, but a config is still built; the lap and workout helpers
                // choose the MINI or RNNR page type for these devices.
                L.w("getDefault unexpected boltType=" + CruxBoltType.toString(boltType));
                cfg = new CruxDisplayCfg();
                // These types only get a lap and a workout page
                cfg.addPage(createDefaultLapPage(cfg.nextPageId(), boltType));
                cfg.addPage(createDefaultWorkoutPage(cfg.nextPageId(), boltType));
                return cfg;

            default:
                Log.assert_(boltType);
                return new CruxDisplayCfg();
        }
    }

    /**
     * Returns a new default page of the given type with the given ID. MINI and RNNR types,
     * BOLTAPP_GRAPH and BOLTAPP_ZOOM get a page with no fields added and a fixed third constructor
     * argument per group. Other BOLTAPP types go to their createDefault helper, which adds fields
     * and trims them, and which may choose the final type from boltType; for example, BOLTAPP_LAP
     * with MINI yields a MINI_LAP page. An unlisted type logs an assertion but still yields a
     * page.
     */
    public static CruxDisplayPage getDefault(CruxDisplayPageType pageType,
                                             int pageId,
                                             int boltType) {

        switch (pageType) {
            case MINI_WORKOUT:
            case MINI_LAP:
            case MINI_CADENCE:
            case MINI_HEARTRATE:
            case MINI_CALORIES:
            case MINI_CUSTOM:
                return new CruxDisplayPage(pageType, pageId, 3);

            case RNNR_WORKOUT:
            case RNNR_CADENCE:
            case RNNR_LAP:
            case RNNR_CUSTOM:
            case RNNR_CLIMB:
            case RNNR_HEARTRATE:
            case RNNR_POWER:
                return new CruxDisplayPage(pageType, pageId, 2);

            case BOLTAPP_LAP:
                return createDefaultLapPage(pageId, boltType);
            case BOLTAPP_WORKOUT:
                return createDefaultWorkoutPage(pageId, boltType);
            case BOLTAPP_GRAPH:
                return new CruxDisplayPage(pageType, pageId, 4);
            case BOLTAPP_MAP:
                return createDefaultMapPage(pageId, boltType);
            case BOLTAPP_CLIMB:
                return createDefaultClimbPage(pageId, boltType);
            case BOLTAPP_SEGMENT:
                return createDefaultSegmentPage(pageId, boltType);
            case BOLTAPP_PEDAL_MONITOR:
                return createDefaultPedalMonitorPage(pageId, boltType);
            case BOLTAPP_KICKR:
                return createDefaultKickrPage(pageId, boltType);
            case BOLTAPP_PLANNED_WORKOUT:
                return createDefaultPlannedWorkoutPage(pageId, boltType);
            case BOLTAPP_ZOOM:
                return new CruxDisplayPage(pageType, pageId, 5);

            default:
                Log.assert_(pageType);
                return new CruxDisplayPage(pageType, pageId, 5);
        }
    }


    /**
     * Maps app type codes 0, 1 and 2 to ELEMNT, BOLT and RIVAL; any other code logs an assertion
     * and falls back to ELEMNT. Segment and pedal-monitor pages are never included here.
     */
    public static CruxDisplayCfg getDefaultForBoltAppType(int boltAppType) {
        switch (boltAppType) {
            case 0:
                return getDefault(false, false, CruxBoltType.ELEMNT);
            case 1:
                return getDefault(false, false, CruxBoltType.BOLT);
            case 2:
                return getDefault(false, false, CruxBoltType.RIVAL);
            default:
                Log.assert_(boltAppType);
                return getDefault(false, false, CruxBoltType.ELEMNT);
        }
    }

    /**
     * Chooses the climb page type from the device type: BOLTAPP_CLIMB for ELEMNT, BOLT and RIVAL,
     * and RNNR_CLIMB for ROAM. MINI and unknown values match no case, so they log an assertion and
     * fall back to BOLTAPP_CLIMB.
     */
    private static CruxDisplayPage createDefaultClimbPage(int pageId, int boltType) {
        CruxDisplayPageType displayPageType = null;

        switch (boltType) {
            case CruxBoltType.ELEMNT:
            case CruxBoltType.BOLT:
                displayPageType = CruxDisplayPageType.BOLTAPP_CLIMB;
                break;
            case CruxBoltType.RIVAL:
                displayPageType = CruxDisplayPageType.BOLTAPP_CLIMB;
                break;
            case CruxBoltType.ROAM:
                displayPageType = CruxDisplayPageType.RNNR_CLIMB;
                break;
        }

        if (displayPageType == null) {
            Log.assert_(boltType);
            displayPageType = CruxDisplayPageType.BOLTAPP_CLIMB;
        }

        CruxDisplayPage page = new CruxDisplayPage(displayPageType, pageId, 4);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);
        page.addDefn(CruxDefnType.GRADE);
        page.addDefn(CruxDefnType.ASCENT);
        page.addDefn(CruxDefnType.DESCENT);
        page.addDefn(CruxDefnType.VERT_SPEED);
        page.addDefn(CruxDefnType.ELEVATION);
        page.addDefn(CruxDefnType.TEMPERATURE);

        // Seven fields are added, then trimDefns receives the limit that the final page type
        // reports for this device type, so one list serves devices with different limits.
        int maxFields = page.getPageType().getMaxFields(boltType);
        page.trimDefns(maxFields);
        return page;
    }

    /**
     * The page type is fixed whatever the device; only the field limit depends on boltType.
     */
    private static CruxDisplayPage createDefaultKickrPage(int pageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_KICKR, pageId, 1);
        page.addDefn(CruxDefnType.POWER_03S);
        page.addDefn(CruxDefnType.DURATION_ACTIVE);
        page.addDefn(CruxDefnType.CADENCE);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);

        int maxFields = page.getPageType().getMaxFields(boltType);
        page.trimDefns(maxFields);
        return page;
    }

    /**
     * BOLTAPP_LAP for ELEMNT, BOLT and RIVAL, MINI_LAP for MINI, RNNR_LAP for ROAM; any other
     * value asserts and uses BOLTAPP_LAP. Eleven fields are then trimmed to the limit for that
     * type.
     */
    private static CruxDisplayPage createDefaultLapPage(int pageId, int boltType) {
        CruxDisplayPageType displayPageType = null;

        switch (boltType) {
            case CruxBoltType.ELEMNT:
            case CruxBoltType.BOLT:
            case CruxBoltType.RIVAL:
                displayPageType = CruxDisplayPageType.BOLTAPP_LAP;
                break;
            case CruxBoltType.MINI:
                displayPageType = CruxDisplayPageType.MINI_LAP;
                break;
            case CruxBoltType.ROAM:
                displayPageType = CruxDisplayPageType.RNNR_LAP;
                break;
        }

        if (displayPageType == null) {
            Log.assert_(boltType);
            displayPageType = CruxDisplayPageType.BOLTAPP_LAP;
        }

        CruxDisplayPage page = new CruxDisplayPage(displayPageType, pageId, 5);
        page.addDefn(CruxDefnType.SPEED_CMP_LAP_AVG);
        page.addDefn(CruxDefnType.DISTANCE_LAP);
        page.addDefn(CruxDefnType.LAP_NUMBER);
        page.addDefn(CruxDefnType.DURATION_ACTIVE_LAP);
        page.addDefn(CruxDefnType.SPEED_LAP_AVG);
        page.addDefn(CruxDefnType.SPEED_LAST_LAP_AVG);
        page.addDefn(CruxDefnType.DURATION_ACTIVE_LAST);
        page.addDefn(CruxDefnType.SPEED_BEST_AVG);
        page.addDefn(CruxDefnType.DURATION_ACTIVE_BEST);
        page.addDefn(CruxDefnType.ASCENT_LAP);
        page.addDefn(CruxDefnType.DESCENT_LAP);

        int maxFields = page.getPageType().getMaxFields(boltType);
        page.trimDefns(maxFields);
        return page;
    }

    /**
     * Only two fields, speed and the distance to the next course point, trimmed in the same way as
     * the other pages.
     */
    private static CruxDisplayPage createDefaultMapPage(int pageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_MAP, pageId, 1);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);
        page.addDefn(CruxDefnType.ROUTE_DISTANCE_NEXT_COURSE_POINT);

        int maxFields = page.getPageType().getMaxFields(boltType);
        page.trimDefns(maxFields);
        return page;
    }

    /**
     * Fixed page type with six fields, trimmed to the device's limit for that type.
     */
    private static CruxDisplayPage createDefaultPedalMonitorPage(int pageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_PEDAL_MONITOR, pageId, 4);
        page.addDefn(CruxDefnType.POWER_CMP_AVG);
        page.addDefn(CruxDefnType.PIONEER_PM_EFFICIENCY);
        page.addDefn(CruxDefnType.POWER_BIKE_LR_BALANCE);
        page.addDefn(CruxDefnType.CADENCE);
        page.addDefn(CruxDefnType.DISTANCE);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);

        int maxFields = page.getPageType().getMaxFields(boltType);
        page.trimDefns(maxFields);
        return page;
    }

    /**
     * Fixed page type; fromJson(String) also reaches this helper, through addDefaultPage, when a
     * loaded config has no planned-workout page.
     */
    private static CruxDisplayPage createDefaultPlannedWorkoutPage(int pageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_PLANNED_WORKOUT, pageId, 4);
        page.addDefn(CruxDefnType.PLAN_TARGET_POWER);
        page.addDefn(CruxDefnType.POWER_03S);
        page.addDefn(CruxDefnType.PLAN_INTERVAL_REMAINING);
        page.addDefn(CruxDefnType.PLAN_INTERVAL_COUNT);
        page.addDefn(CruxDefnType.PLAN_WORKOUT_REMAINING);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);

        int maxFields = page.getPageType().getMaxFields(boltType);
        page.trimDefns(maxFields);
        return page;
    }

    /**
     * Fixed page type with seven segment-related and general fields, trimmed to the device's
     * limit.
     */
    private static CruxDisplayPage createDefaultSegmentPage(int pageId, int boltType) {
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.BOLTAPP_SEGMENT, pageId, 4);
        page.addDefn(CruxDefnType.SEGMENT_DURATION_ACTIVE);
        page.addDefn(CruxDefnType.SEGMENT_AHEAD_BEHIND_TIME);
        page.addDefn(CruxDefnType.SEGMENT_DURATION_TARGET);
        page.addDefn(CruxDefnType.SEGMENT_DISTANCE_REMAINING);
        page.addDefn(CruxDefnType.SEGMENT_DURATION_ESTIMATED);
        page.addDefn(CruxDefnType.GRADE);
        page.addDefn(CruxDefnType.SPEED);

        int maxFields = page.getPageType().getMaxFields(boltType);
        page.trimDefns(maxFields);
        return page;
    }

    /**
     * Chooses the type the same way as the lap helper: the BOLTAPP, MINI or RNNR variant, with an
     * assertion and a BOLTAPP_WORKOUT fallback for other values.
     */
    private static CruxDisplayPage createDefaultWorkoutPage(int pageId, int boltType) {
        CruxDisplayPageType displayPageType = null;

        switch (boltType) {
            case CruxBoltType.ELEMNT:
            case CruxBoltType.BOLT:
            case CruxBoltType.RIVAL:
                displayPageType = CruxDisplayPageType.BOLTAPP_WORKOUT;
                break;
            case CruxBoltType.MINI:
                displayPageType = CruxDisplayPageType.MINI_WORKOUT;
                break;
            case CruxBoltType.ROAM:
                displayPageType = CruxDisplayPageType.RNNR_WORKOUT;
                break;
        }

        if (displayPageType == null) {
            Log.assert_(boltType);
            displayPageType = CruxDisplayPageType.BOLTAPP_WORKOUT;
        }

        CruxDisplayPage page = new CruxDisplayPage(displayPageType, pageId, 5);
        page.addDefn(CruxDefnType.SPEED_CMP_AVG);
        page.addDefn(CruxDefnType.DISTANCE);
        page.addDefn(CruxDefnType.TIME);
        page.addDefn(CruxDefnType.DURATION_ACTIVE);
        page.addDefn(CruxDefnType.SPEED_AVG);
        page.addDefn(CruxDefnType.SPEED_MAX);
        page.addDefn(CruxDefnType.ASCENT);
        page.addDefn(CruxDefnType.GRADE);
        page.addDefn(CruxDefnType.ELEVATION);
        page.addDefn(CruxDefnType.TEMPERATURE);
        page.addDefn(CruxDefnType.DESCENT);

        int maxFields = page.getPageType().getMaxFields(boltType);
        page.trimDefns(maxFields);
        return page;
    }

    /**
     * Holds the config's mutable state and also serves as its monitor. Its constructor is private,
     * so only the enclosing class can create one; the fields are package-private and read directly
     * by CruxDisplayCfg.
     */
    public static class MustLock {
        final Array<CruxDisplayPage> pages = new Array<>();
        /**
         * Starts at 0, so the first ID a new config hands out is 0; encode stores this value as
         * uint16.
         */
        int nextPageId = 0;

        private MustLock() {
        }
    }
}
