/*
 * Holds one compile-time flag, SUPPORT_UPDATE, fixed at false.
 */
package com.norraria;

public class Config
{
	public static final boolean SUPPORT_UPDATE = false;
}
