package fr.pelvevo.ce.core;

import okhttp3.MediaType;

public class Constants {
    /** Content type of every JSON request body sent to the CE server. */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
}
