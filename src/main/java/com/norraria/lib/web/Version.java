/*
 * Parses dotted version strings and compares them by major, then minor, then build number.
 */
package com.norraria.lib.web;

import com.norraria.util.ALog;

public class Version {

	int major, minor, build, partner;

	/**
	 * Needs exactly four dot-separated parts but parses only the first three, so "1.2.3.x" gives a
	 * Version, while "1.2.3" or a non-numeric leading part gives null.
	 */
	public static Version versionFromString(String version) {
		Version result;
		ALog.out();
		if (version == null) {
			return null;
		} else {
			ALog.out(version);
			String[] versionParts = version.split("\\.");
			ALog.out("" + versionParts.length);
			if (versionParts.length == 4) {
				result = new Version();
				try {
					ALog.out();
					result.major = Integer.parseInt(versionParts[0]);
					ALog.out();
					result.minor = Integer.parseInt(versionParts[1]);
					ALog.out();
					result.build = Integer.parseInt(versionParts[2]);
				} catch (Exception e) {
					return null;
				}
			} else {
				return null;
			}
		}
		return result;
	}

	/**
	 * True when the argument is newer than this instance: with this at 1.2.3, an argument of 1.3.0
	 * gives true and 1.2.3 gives false.
	 */
	public boolean versionIsGreaterThanReceiver(Version other) {
		if (other.major > this.major) {
			return true;
		}
		if (other.major == this.major) {
			if (other.minor > this.minor) {
				return true;
			}
		} else {
			return false;
		}
		if (other.major == this.major) {
			if (other.minor == this.minor) {
				if (other.build > this.build) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;

	}

}
