/*
 * Roots the request hierarchy in Serializable, so every subclass inherits that marker and needs
 * only its own serialVersionUID.
 */
package com.norraria.lib.web.webmodel;

import java.io.Serializable;

/**
 * Base of every request payload; on its own it is sent as an empty object.
 */
public class BaseRequestPayload implements Serializable {
	private static final long serialVersionUID = 1L;
}
