/*
 * Serializable holder with a fixed serialVersionUID and, in this class, no fields of its own.
 */
package com.norraria.lib.model;

import java.io.Serializable;

/**
 * Temporary storage credentials from upload/credentials (the older upload path), kept on the Upload.
 */
public class AWSCredentialsObject implements Serializable {
	private static final long serialVersionUID = 1L;
}
