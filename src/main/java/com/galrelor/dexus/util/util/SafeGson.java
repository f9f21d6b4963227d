package com.galrelor.dexus.util.util;

/**
 * The same helpers as {@link com.galrelor.android.util.SafeGson}, under the name other modules use.
 */
public class SafeGson extends com.galrelor.android.util.SafeGson {
}
