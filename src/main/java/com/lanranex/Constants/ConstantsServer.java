/*
 * Collects the server base address and the addresses built from it by string concatenation.
 * Endpoints elsewhere are formed as SERVER_URL + SERVER_VERSION + a relative path, so both must
 * keep their trailing slash.
 */
package com.lanranex.Constants;

public class ConstantsServer {

    //SERVER ROUTES CONFIG
    public static final String SERVER_URL = "https://api.server.example/";                        //REAL

    //DEFAULTS
    public static final String DEFAULT_IMAGE_NAME = "testDefault.jpg";
    public static final String DEFAULT_POI_IMAGE_URL = SERVER_URL + "admin/img/places/default_image.jpg";
    public static final String DEFAULT_PROFILE_IMAGE_URL = SERVER_URL + "admin/img/users/" + DEFAULT_IMAGE_NAME;

    public static final String SERVER_VERSION = "v19/";
    /**
     * Ends with the query parameter name, so the shared identifier is appended directly after it.
     */
    public static final String SHARE_URL = "https://share.server.example?i=";
    public static final String PRIVACY_POLICY_URL = SERVER_URL + "legal/Politica_privacidad_app.pdf";
    public static final String TERMS_CONDITIONS_URL = SERVER_URL + "legal/Terminos_y_condiciones_uso_app.pdf";
}
