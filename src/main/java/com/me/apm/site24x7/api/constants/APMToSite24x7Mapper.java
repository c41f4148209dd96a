package com.me.apm.site24x7.api.constants;

import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.common.api.constants.TimePeriod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Mapper class for converting between APM and Site24x7 categories, time ranges,
 * and severity levels.
 * This class provides bidirectional mapping functionality to support data
 * exchange
 * between APM and Site24x7 systems.
 */
public class APMToSite24x7Mapper {

    /**
     * Every map here is filled once by the static block and only read afterwards, except the two
     * public maps, which callers can also modify.
     */
    private static final Map<String, String> APM_TO_SITE24X7_CATEGORY_MAPPING = new HashMap<>();
    private static final Map<String, String> APM_TO_SITE24X7_CATEGORY_KEY_MAPPING = new HashMap<>();
    private static final Map<String, String> SITE24X7_TO_APM_CATEGORY_MAPPING = new HashMap<>();
    private static final Map<String, Integer> APM_TO_SITE24X7_TIME_MAPPING = new HashMap<>();
    private static final Map<Integer, String> SITE24X7_TO_APM_TIME_MAPPING = new HashMap<>();
    private static final Map<Integer, Integer> APM_TO_SITE24X7_SEVERITY_MAPPING = new HashMap<>();
    private static final Map<Integer, String> APM_TO_SITE24X7_SEVERITY_LABEL_MAPPING = new HashMap<>();
    private static final Map<String, String> APM_CATEGORY_DISPLAYNAME_MAPPING = new HashMap<>();
    public static final Map<String, String> SUPPORTED_MONITOR_TYPES = new HashMap<>();
    public static final Map<String, String> TYPE_TO_CATEGORY_MAPPING = new HashMap<>();

    static {
        // Display names are resolved through FormatUtil here, at class load, so they stay fixed
        // for the life of the class.
        initializeMappings();
    }

    /**
     * Initializes all mapping constants for categories, times, and severities.
     * This method is called once during class loading.
     */
    private static void initializeMappings() {
        // Category mappings
        APM_TO_SITE24X7_CATEGORY_MAPPING.put("SYS", "servers");
        APM_TO_SITE24X7_CATEGORY_MAPPING.put("DBS", "databases");
        APM_TO_SITE24X7_CATEGORY_MAPPING.put("TXN", "transactions");
        APM_TO_SITE24X7_CATEGORY_MAPPING.put("APM", "instances");
        APM_TO_SITE24X7_CATEGORY_MAPPING.put("QUE", "queries");
        APM_TO_SITE24X7_CATEGORY_MAPPING.put("KTXN", "key_transactions");

        // Create reverse mappings
        for (Map.Entry<String, String> entry : APM_TO_SITE24X7_CATEGORY_MAPPING.entrySet()) {
            SITE24X7_TO_APM_CATEGORY_MAPPING.put(entry.getValue(), entry.getKey());
            // The key mapping starts as a copy of the forward mapping. The KTXN override must come
            // after this loop, or the copy would overwrite it with "key_transactions".
            APM_TO_SITE24X7_CATEGORY_KEY_MAPPING.put(entry.getKey(), entry.getValue());
        }

        // Overriding for mapping_key for categories
        APM_TO_SITE24X7_CATEGORY_KEY_MAPPING.put("KTXN", "key.transactions");

        // Time range mappings
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.LAST_5_MINUTES.getCode(), 28);
        // Each Site24x7 code must stay distinct. The reverse map keeps only one APM code per
        // value, and HashMap order decides which one wins.
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.LAST_10_MINUTES.getCode(), 29);
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.LAST_15_MINUTES.getCode(), 23);
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.LAST_30_MINUTES.getCode(), 24);
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.LAST_1_HOUR.getCode(), 0);
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.LAST_3_HOURS.getCode(), 16);
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.LAST_6_HOURS.getCode(), 17);
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.LAST_12_HOURS.getCode(), 18);
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.LAST_24_HOURS.getCode(), 1);
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.TODAY.getCode(), 3);
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.YESTERDAY.getCode(), 4);
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.LAST_7_DAYS.getCode(), 2);
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.LAST_WEEK.getCode(), 12);
        APM_TO_SITE24X7_TIME_MAPPING.put(TimePeriod.THIS_WEEK.getCode(), 11);

        // Create reverse time mappings
        for (Map.Entry<String, Integer> entry : APM_TO_SITE24X7_TIME_MAPPING.entrySet()) {
            // A duplicate value would silently drop one APM code from this reverse map.
            SITE24X7_TO_APM_TIME_MAPPING.put(entry.getValue(), entry.getKey());
        }

        // Severity mappings
        APM_TO_SITE24X7_SEVERITY_MAPPING.put(1, 0); // CRITICAL
        // Only 1 and 5 have codes here. Severity 4 has a label below but no code, so
        // getSite24x7Severity(4) returns null.
        APM_TO_SITE24X7_SEVERITY_MAPPING.put(5, 1); // CLEAR

        // Severity label mappings
        APM_TO_SITE24X7_SEVERITY_LABEL_MAPPING.put(1, "critical");
        APM_TO_SITE24X7_SEVERITY_LABEL_MAPPING.put(4, "warning");
        APM_TO_SITE24X7_SEVERITY_LABEL_MAPPING.put(5, "clear");

        // Category display name mappings
        APM_CATEGORY_DISPLAYNAME_MAPPING.put("TXN", FormatUtil.getString("am.mssql.replication.agent.trans.tooltip.text"));
        // Unlike the other entries, this passes the display text itself to FormatUtil as the key.
        APM_CATEGORY_DISPLAYNAME_MAPPING.put("APM", FormatUtil.getString("APM Insight Instance"));
        APM_CATEGORY_DISPLAYNAME_MAPPING.put("QUE", FormatUtil.getString("am.querymonitor.heading.text"));
        APM_CATEGORY_DISPLAYNAME_MAPPING.put("KTXN", FormatUtil.getString("apminsight.txn.keytxns"));

        // Supported monitor types
        SUPPORTED_MONITOR_TYPES.put("APM", "APM-Insight-Instance");
        SUPPORTED_MONITOR_TYPES.put("QUE", "QueryMonitor");
        // This is the hand-kept inverse of SUPPORTED_MONITOR_TYPES, so add a new type to both
        // maps.
        TYPE_TO_CATEGORY_MAPPING.put("APM-Insight-Instance", "APM");
        TYPE_TO_CATEGORY_MAPPING.put("QueryMonitor", "QUE");

    }

    /**
     * Retrieves the display name for an APM category.
     *
     * @param apmCategory The APM category code
     * @return The display name for the category or null if not found
     */
    public String getAPMCategoryDisplayName(String apmCategory) {
        return APM_CATEGORY_DISPLAYNAME_MAPPING.get(apmCategory);
    }

    /**
     * Converts an APM category code to the equivalent Site24x7 category code.
     *
     * @param apmCategory The APM category code
     * @return The corresponding Site24x7 category code or null if not found
     */
    public String getSite24x7Category(String apmCategory) {
        return APM_TO_SITE24X7_CATEGORY_MAPPING.get(apmCategory);
    }

    /**
     * Gets the Site24x7 category key for an APM category.
     *
     * @param apmCategory The APM category code
     * @return The corresponding Site24x7 category key or null if not found
     */
    public String getSite24x7CategoryKey(String apmCategory) {
        return APM_TO_SITE24X7_CATEGORY_KEY_MAPPING.get(apmCategory);
    }

    /**
     * Gets the Site24x7 category label based on APM category and severity.
     *
     * @param apmCategory  The APM category code
     * @param apmSeverity  The APM severity code
     * @return The Site24x7 category label in the format
     *         "dashboard.[category_key].[severity_label]"
     */
    public String getSite24x7CategoryLabel(String apmCategory, int apmSeverity) {
        String severityLabel = APM_TO_SITE24X7_SEVERITY_LABEL_MAPPING.get(apmSeverity);
        // A missing category or severity is concatenated as the text "null". For example, ("KTXN",
        // 1) gives "dashboard.key.transactions.critical", while ("SYS", 2) gives
        // "dashboard.servers.null".
        return "dashboard." + APM_TO_SITE24X7_CATEGORY_KEY_MAPPING.get(apmCategory) + "." + severityLabel;
    }

    /**
     * Converts a Site24x7 category code to the equivalent APM category code.
     *
     * @param site24x7Category The Site24x7 category code
     * @return The corresponding APM category code or null if not found
     */
    public String getAPMCategory(String site24x7Category) {
        return SITE24X7_TO_APM_CATEGORY_MAPPING.get(site24x7Category);
    }

    /**
     * Converts an APM time code to the equivalent Site24x7 time code.
     *
     * @param apmTime The APM time code
     * @return The corresponding Site24x7 time code or 50 if not found
     */
    public Integer getSite24x7Time(String apmTime) {
        Integer site24x7Time = APM_TO_SITE24X7_TIME_MAPPING.get(apmTime);
        if (site24x7Time == null) {
            // Any unknown code, including null, falls back to 50. getAPMTime(50) returns null
            // because 50 has no reverse entry.
            site24x7Time = 50;
        }
        return site24x7Time;
    }

    /**
     * Converts a Site24x7 time code to the equivalent APM time code.
     *
     * @param site24x7Time The Site24x7 time code
     * @return The corresponding APM time code
     */
    public String getAPMTime(Integer site24x7Time) {
        // Returns null for any code not in the time table.
        return SITE24X7_TO_APM_TIME_MAPPING.get(site24x7Time);
    }

    /**
     * Maps a list of Site24x7 category codes to their APM equivalents.
     *
     * @param site24x7Categories List of Site24x7 category codes
     * @return List of corresponding APM category codes
     */
    public List<String> getAPMCategories(List<String> site24x7Categories) {
        // Unmapped entries stay in the list as null, so the output keeps the input's size and
        // order. A null list throws NullPointerException.
        return site24x7Categories.stream()
                .map(SITE24X7_TO_APM_CATEGORY_MAPPING::get)
                .collect(Collectors.toList());
    }

    /**
     * Maps a list of APM category codes to their Site24x7 equivalents.
     *
     * @param apmCategories List of APM category codes
     * @return List of corresponding Site24x7 category codes, excluding null values
     */
    public List<String> getSite24x7Categories(List<String> apmCategories) {
        // Unmapped codes are dropped here, so the output can be shorter than the input.
        return apmCategories.stream()
                .map(APM_TO_SITE24X7_CATEGORY_MAPPING::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Converts an APM severity code to the equivalent Site24x7 severity code.
     *
     * @param apmSeverity The APM severity code
     * @return The corresponding Site24x7 severity code
     */
    public Integer getSite24x7Severity(int apmSeverity) {
        // Returns null for every severity except 1 and 5.
        return APM_TO_SITE24X7_SEVERITY_MAPPING.get(apmSeverity);
    }
}
