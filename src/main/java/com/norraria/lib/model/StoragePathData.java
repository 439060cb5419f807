/*
 * Immutable holder of one path string, which the constructor sets once.
 */
package com.norraria.lib.model;

/**
 * The root path of one storage volume the device reports.
 */
public class StoragePathData {
	private String path;

	public StoragePathData(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
