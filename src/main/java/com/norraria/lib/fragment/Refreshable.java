/*
 * Lets a caller ask a screen to reload its content through refresh.
 */
package com.norraria.lib.fragment;

/**
 * A screen whose content can be fetched again on request.
 */
public interface Refreshable {

	void refresh();
}
