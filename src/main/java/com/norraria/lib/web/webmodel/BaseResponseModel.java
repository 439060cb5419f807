package com.norraria.lib.web.webmodel;

/**
 * Base of every response model that Gson fills from an answer's payload.
 */
public class BaseResponseModel {
}
