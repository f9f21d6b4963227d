/*
 * Holds the app's settings as static final values, each read once through PropertiesUtils when the
 * class is first loaded, so changing a property takes effect only after a restart. Some reads
 * supply a fallback value, some are fixed literals, and the three filter arrays split
 * comma-separated property text.
 */
package com.weldaza.fma.constants;

import com.weldaza.fma.util.PropertiesUtils;

public class ApplicationConstants {

	// values from configuration properties
	public static final String OWNER_ID = PropertiesUtils
			.getStringProperty("fma.customizations.ownerId");
	public static final String WEB_PAYMENT_URL = PropertiesUtils
			.getStringProperty("mbo.application.web_payment");
	public static final String WEB_LOGOUT_URL = PropertiesUtils
			.getStringProperty("mbo.application.web_logout");
	/**
	 * The %1$s is a positional format argument; for example, String.format with the argument 42
	 * yields the address with studioid=42 at the end.
	 */
	public static final String DEFAULT_CLIENTS_WEB = "https://clients.galrelor.com/ws.asp?studioid=%1$s";
	public static final String PKV_API_URI = PropertiesUtils.getStringProperty("pkv.application.api_server");
	/**
	 * The two-argument overload supplies the fallback, so this is null when the property is
	 * absent.
	 */
	public static final String SETTINGS_FAQ_URL = PropertiesUtils.getStringProperty("fma.settings.faq", null);
	public static final String DEFAULT_PRIVACY_URL = "http://privacy-policy.truste.com/certified-policy/mobile/app/en/MINDBODYEngage.com/index.html";
	/**
	 * Uses the literal declared just above when the property is not set.
	 */
	public static final String MINDBODY_LOGIN_TOS_URL = PropertiesUtils.getStringProperty("fma.settings.mb_login_tos", DEFAULT_PRIVACY_URL);
	public static final String DEFAULT_SERVICE_CLOUD_URL = "https://api.weldaza.com/mobileapp/faq.html";
	/**
	 * Falls back to DEFAULT_SERVICE_CLOUD_URL when the property is not set.
	 */
	public static final String MINDBODY_SERVICE_CLOUD_URL = PropertiesUtils.getStringProperty("fma.settings.mb_service_cloud", DEFAULT_SERVICE_CLOUD_URL);

    public static final String FLURRY_API_KEY = PropertiesUtils.getStringProperty("fma.flurry_key");

    public static final String GCM_PROJECT_ID = PropertiesUtils.getStringProperty("fma.gcm_project_id");

    public static final boolean CUSTOMIZATIONS_HIDE_CALENDAR_ADDRESS =
    		PropertiesUtils.getBooleanProperty("fma.customizations.hideCalendarAddress");

	public static final boolean CUSTOMIZATIONS_SHOW_UNAVAILABLE_ENROLLMENTS =
			PropertiesUtils.getBooleanProperty("fma.customizations.showUnavailableEnrollments");

	public static final boolean CUSTOMIZATIONS_DISABLE_CHECKOUT = 
			PropertiesUtils.getBooleanProperty("fma.customizations.disableCheckout");

	public static final boolean CUSTOMIZATIONS_DISABLE_PHONE_FORMATTING = 
			PropertiesUtils.getBooleanProperty("fma.customizations.disablePhoneFormatting");
	
	public static final boolean CUSTOMIZATIONS_SHOW_SESSION_TYPE_NAME_IN_SCHEDULE =
			PropertiesUtils.getBooleanProperty("fma.customizations.showSessionTypeNameInSchedule");
	
	public static final boolean CUSTOMIZATIONS_DISABLE_COPPA_AGE_RESTRICTION =
			PropertiesUtils.getBooleanProperty("fma.customizations.disableCOPPAAgeRestriction");

	public static final boolean CUSTOMIZATIONS_HOME_LOCATION_REQUIRED = 
			PropertiesUtils.getBooleanProperty("fma.customizations.homeLocationRequired");
	
	/**
	 * Defaults to 0.9 when the property is not set.
	 */
	public static final float CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING =
			PropertiesUtils.getFloatProperty("fma.customizations.scheduleTimeBoxDarkening", .9f);
	/**
	 * The (?i) flag makes the match case-insensitive. Dots in the local part must sit between
	 * non-empty runs, and the domain needs at least one dot, with labels that neither start nor
	 * end with a hyphen.
	 */
	public static final String EMAIL_VALIDATION_PATTERN = 
		      "(?i)[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
	public static final int MIN_LOGIN_PASSWORD_LENGTH = 6;

	/**
	 * Defaults to 30 when the property is not set.
	 */
	public static final int CUSTOMIZATIONS_MAX_ITEMS_IN_QUICK_PICKER =
			PropertiesUtils.getIntegerProperty("fma.customizations.maxItemsInQuickPicker", 30);
	
	public static final boolean CUSTOMIZATIONS_SHOW_CREATE_ACCOUNT_ON_LOGIN_ERROR = 
			PropertiesUtils.getBooleanProperty("fma.customizations.showCreateAccountOnLoginError");
	
	/**
	 * The value is lowercased before splitting, and entries are not trimmed, so "a, b" gives "a"
	 * and " b". An empty value yields one empty entry, and trailing commas are dropped.
	 */
	public static final String[] CUSTOMIZATION_BUY_SERVICES_FILTER = 
			PropertiesUtils.getStringProperty("fma.customizations.buyServicesFilter").toLowerCase().split(",");

	/**
	 * Unlike the services filter, the case is kept, and the same split rules apply.
	 */
	public static final String[] CUSTOMIZATION_EXCLUDE_PROGRAM_IDS = 
			PropertiesUtils.getStringProperty("fma.customizations.excludeProgramIDs").split(",");

	public static final String[] CUSTOMIZATION_EXCLUDE_PROGRAM_IDS_ON_ENROLLMENT_TAB = 
			PropertiesUtils.getStringProperty("fma.customizations.excludeProgramIDsOnEnrollmentTab").split(",");

    public static final boolean CUSTOMIZATIONS_USE_CUSTOM_SHARE_MESSAGE =
    		PropertiesUtils.getBooleanProperty("fma.customizations.useCustomShareMessage");
}
