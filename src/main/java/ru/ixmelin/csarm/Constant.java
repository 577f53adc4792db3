/*
 * Holds the server endpoint strings and the shared-preferences file name and keys used across the
 * app. The request URL, namespace and SOAP action are each built by appending a path to DOMAIN.
 */
package ru.ixmelin.csarm;

public interface Constant {

    String DOMAIN = "http://203.0.113.1:8080/";
    String MAIN_REQUEST_URL = DOMAIN + "SmallBusiness/ws/MobileOrderService.1cws";
    String REG_USER = "wsUser",
            REG_PASS = "<password>",
            NAMESPACE = DOMAIN + "MobileOrderService",
            SOAP_ACTION = DOMAIN +"SmallBusiness/ws/MobileOrderService";

    /**
     * PREFERENCES_NAME names the preferences file, and the rest are keys in it.
     * AppGcmListenerService writes USER_ADDRESS, and ComplitedOrdersActivity writes
     * PERMISSIONS_GRANTED.
     */
    String PREFERENCES_NAME = "credentials",
            USER_NAME = "user_name",
            USER_ADDRESS = "address",
            GCM_TOKEN = "gcm_token",
            GCM_TOKEN_UPLOADED = "gcm_token_uploaded",
            GCM_ON = "gcm_on",
            NEED_UPDATE_USER_INFO = "update_info",
            USER_STATUS = "user_status",
            USER_STATUS_UPDATED = "user_status_updated",
            USER_LOGIN = "wsUser",
            USER_PASSWORD = "<password>",
            PHOTO_ARCHIVE_PERIOD = "photo_archive_period",
            PHOTO_QUALITY = "photo_quality",
            PERMISSIONS_GRANTED = "Permissions_granted";

    // Server root that SoapHelper calls, DOMAIN unless the settings screen stored another one
    String SERVER_ADDRESS = "server_address";

}
