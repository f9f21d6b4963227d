package com.weldaza.fma.server.api.json.perkville;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query parameters of a loyalty service call, from key and value pairs; a null value is sent
 * empty.
 */
final class PerkvilleParams {

    private PerkvilleParams() {
    }

    /**
     * Keys and values alternate, so an odd count throws ArrayIndexOutOfBoundsException. Insertion
     * order is kept. A repeated key keeps its first position but takes the last value.
     */
    static Map<String, String> of(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1] != null ? keysAndValues[i + 1] : "");
        }
        return params;
    }

    /** The relative path of a business's collection, e.g. "businesses/501/perks/". */
    static String path(String businessId, String collection) {
        // businessId is placed as it is. The trailing slash is part of every collection path.
        return "businesses/" + businessId + "/" + collection + "/";
    }
}
