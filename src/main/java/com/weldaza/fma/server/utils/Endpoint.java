package com.weldaza.fma.server.utils;

public enum Endpoint {
    DEVELOPMENT("auth.booking.example/",
            "api.booking.example",
            "api.engage.example",
            "YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg=="),
    DISASTER_RECOVERY("auth.booking.example/",
            "api.booking.example",
            "api.engage.example",
            "YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg=="),
	PRODUCTION("auth.booking.example/",
            "api.booking.example",
            "api.engage.example",
            "YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg=="),
    STAGING("auth.booking.example/",
            "api.booking.example",
            "api.engage.example",
            "YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg=="),
    MOCK("auth.booking.example/",
            "api.booking.example",
            "api.engage.example",
            "YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg==");

    /**
     * Instance initializers run before the constructor body, so PROTOCOL is already set when the
     * constructor concatenates it.
     */
    private final String PROTOCOL = "https://";

    public String auth;
    public String soap;
    public String engage;
    public String baseHeader;

    Endpoint(String auth, String soap, String engage, String baseHeader) {
        this.auth = PROTOCOL + auth;
        this.soap = PROTOCOL + soap;
        this.engage = PROTOCOL + engage;
        this.baseHeader = baseHeader;
    }
}
