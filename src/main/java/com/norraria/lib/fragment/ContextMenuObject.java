/*
 * Immutable entry for a context menu, holding a title string, an icon drawable and an int action
 * code. The constructors that take resource ids resolve them once, through the application's
 * global context.
 */
package com.norraria.lib.fragment;

import android.graphics.drawable.Drawable;

import com.norraria.GridApplication;

public class ContextMenuObject {
	private String title;
	private Drawable icon;
	private int action;

	public int getAction() {
		return action;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public ContextMenuObject(String title, Drawable icon, int action) {
		super();
		this.title = title;
		this.icon = icon;
		this.action = action;
	}

	public ContextMenuObject(int title, Drawable icon, int action) {
		super();
		this.title = GridApplication.getGlobalContext().getString(title);
		this.icon = icon;
		this.action = action;
	}

	/**
	 * Both the title and the icon are loaded from resources when the object is built, so they
	 * follow the resources current at that moment.
	 */
	public ContextMenuObject(int title, int icon, int action) {
		super();
		this.title = GridApplication.getGlobalContext().getString(title);
		this.icon = GridApplication.getGlobalContext().getResources().getDrawable(icon);
		this.action = action;
	}

}
