/*
 * Holds shared message constants whose names tie them to unauthorized-token errors with codes 426
 * and 500.
 */
package com.norraria.util;

/**
 * Useful application constants
 */

public class Constants {

    public static final String UNAUTHORIZED_TOKEN_ERROR_CODE_426_MESSAGE = "Unauthorized Token";
    public static final String UNAUTHORIZED_TOKEN_ERROR_CODE_500_MESSAGE = "Device does not exist";

}
