/*
 * Shared constants: one int port number and string keys whose text equals each field's own name.
 * The keys cover server and client setup, socket readiness, Wi-Fi and network steps, device test
 * stages, device adding and connection failures. Most test steps pair a REQUEST key with an OVER
 * key. The fields are static but not final, so any code can reassign them, and they cannot serve
 * as switch case labels; compare them with equals.
 */
package com.galberex.hp.core.constant;

public class MessageKeys {
    /**
     * The only int member; every other field is a String.
     */
    public static int SETUP_PORT = 15241;

    /**
     * The server failure key ends in FAILED while the client one ends in FAIL, so exact-text
     * matches must use each spelling.
     */
    public static String SETUP_SERVER_FAILED = "SETUP_SERVER_FAILED";
    public static String SETUP_SERVER_SUCCESS = "SETUP_SERVER_SUCCESS";
    public static String SETUP_CLIENT_FAIL = "SETUP_CLIENT_FAIL";
    public static String SETUP_CLIENT_SUCCESS = "SETUP_CLIENT_SUCCESS";

    public static String SOCKET_CONNECT_END = "SOCKET_CONNECT_END";
    public static String SOCKET_SERVER_READY = "SOCKET_SERVER_READY";
    public static String SOCKET_CLIENT_READY = "SOCKET_CLIENT_READY";

    public static String START_WIFI_SETTING = "START_WIFI_SETTING";

    public static String CONNECT_NETWORK_END = "CONNECT_NETWORK_END";
    public static String CONNECT_NETWORK_SUCCESS = "CONNECT_NETWORK_SUCCESS";

    /**
     * Key tests have two separate completion keys, KEY1 and KEY2.
     */
    public static String KEY1_TEST_OVER = "KEY1_TEST_OVER";

    public static String SPEAKER_TEST_OVER = "SPEAKER_TEST_OVER";

    public static String MOTOR_TEST_OVER = "MOTOR_TEST_OVER";

    public static String KEY2_TEST_OVER = "KEY2_TEST_OVER";

    public static String LED_TEST_REQUEST = "LED_TEST_REQUEST";
    public static String LED_TEST_OVER = "LED_TEST_OVER";

    public static String MIC_TEST_REQUEST = "MIC_TEST_REQUEST";
    public static String MIC_TEST_OVER = "MIC_TEST_OVER";

    public static String TAKE_PICTURES_REQUEST = "TAKE_PICTURES_REQUEST";
    public static String TAKE_PICTURES_OVER = "TAKE_PICTURES_OVER";

    public static String GET_MAOPI_REQUEST = "GET_MAOPI_REQUEST";
    public static String GET_MAOPI_OVER = "GET_MAOPI_OVER";

    /**
     * Weight adjusting has three stages: REQUEST, PROMPT, then OVER.
     */
    public static String ADJUSTING_WEIGHT_REQUEST = "ADJUSTING_WEIGHT_REQUEST";
    public static String ADJUSTING_WEIGHT_PROMPT = "ADJUSTING_WEIGHT_PROMPT";
    public static String ADJUSTING_WEIGHT_OVER = "ADJUSTING_WEIGHT_OVER";

    public static String GET_WEIGHT_REQUEST = "GET_WEIGHT_REQUEST";
    public static String GET_WEIGHT_OVER = "GET_WEIGHT_OVER";

    public static String GET_MAC_ADDRESS_REQUEST = "GET_MAC_ADDRESS_REQUEST";
    public static String GET_MAC_ADDRESS_OVER = "GET_MAC_ADDRESS_OVER";

    /**
     * Wi-Fi joining has an intermediate CONNECTING_WIFI key between its REQUEST and OVER keys.
     */
    public static String CONN_WIFI_REQUEST = "CONN_WIFI_REQUEST";
    public static String CONNECTING_WIFI = "CONNECTING_WIFI";
    public static String CONN_WIFI_OVER = "CONN_WIFI_OVER";

    public static String TEST_INTERNET_START = "TEST_INTERNET_START";

    public static String ENTRY_KEY = "ENTRY_KEY";

    public static String ADDING_DEVICE_START = "ADDING_DEVICE_START";
    public static String ADDING_DEVICE_SUCCESS = "ADDING_DEVICE_SUCCESS";
    public static String ADDING_DEVICE_FAIL = "ADDING_DEVICE_FAIL";

    /**
     * Failure keys. NETWORK_CONNECT_FAIL reverses the word order of CONNECT_NETWORK_SUCCESS, so
     * the two share no prefix.
     */
    public static String CONNECT_FAIL_ITEM = "CONNECT_FAIL_ITEM";
    public static String AP_CONNECT_FAIL = "AP_CONNECT_FAIL";
    public static String AP_SEARCH_FAIL = "AP_SEARCH_FAIL";
    public static String TEST_NETWORK_FAIL = "TEST_NETWORK_FAIL";
    public static String NETWORK_CONNECT_FAIL = "NETWORK_CONNECT_FAIL";
    public static String WIFI_CONNECT_FAIL = "WIFI_CONNECT_FAIL";
    public static String ACCOUNT_SERVICE_CONNECT_FAIL = "ACCOUNT_SERVICE_CONNECT_FAIL";
    public static String RECONNECT_AP_RESULT_IF_NETWORK_FAIL = "RECONNECT_AP_RESULT_IF_NETWORK_FAIL";

    public static String ACTION_OBTAIN_DEVICE_SYSTEM_TIME = "ACTION_OBTAIN_DEVICE_SYSTEM_TIME";
}
