package com.galridex.reader.utility;

/** The names of the app's fixed addresses, as UrlBuilder looks them up (AppConfig.BASE_URL.name()). */
public enum AppConfig {
    BASE_URL,
    API_URL
}
