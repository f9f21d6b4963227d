package com.weldaza.fma.server.api.json.factories;

import org.json.JSONObject;

/**
 * Builds a model from its JSON object; a null object gives null.
 */
interface ModelFactory<T> {

    /**
     * Package-private, so only factories in this package implement it.
     */
    T create(JSONObject jsonObject);
}
