/*
 * Holds a snapshot of a client browser: UI version, user agent, screen width and height, colour
 * depth and a map of plugins. Values are filled in through the public setters, and the whole
 * object is printed through toString.
 */
package ru.torteza.app.html.connector.model;

import java.util.HashMap;
import java.util.Map;

public final class BrowserInfo {

	private int uiVersion;
	private String userAgent;
	private int width;
	private int height;
	private int colorDepth;
	/**
	 * The map is created with the object, so toString prints {} rather than null, and addPlugin
	 * can put entries without a null check. A repeated key replaces the earlier value, and the
	 * printed order of entries is not fixed.
	 */
	private Map<String, String> plugins = new HashMap<String, String>();

	// ============================================================================

	@SuppressWarnings("unused")
	private int getColorDepth() {
		return colorDepth;
	}

	public final void setColorDepth(final int colorDepth) {
		this.colorDepth = colorDepth;
	}

	@SuppressWarnings("unused")
	private int getHeight() {
		return height;
	}

	public final void setHeight(final int height) {
		this.height = height;
	}

	@SuppressWarnings("unused")
	private Map<String, String> getPlugins() {
		return plugins;
	}

	@SuppressWarnings("unused")
	private void addPlugin(final String key, final String value) {
		plugins.put(key, value);
	}

	@SuppressWarnings("unused")
	private int getUiVersion() {
		return uiVersion;
	}

	public final void setUiVersion(final int uiVersion) {
		this.uiVersion = uiVersion;
	}

	@SuppressWarnings("unused")
	private String getUserAgent() {
		return userAgent;
	}

	public final void setUserAgent(final String userAgent) {
		this.userAgent = userAgent;
	}

	@SuppressWarnings("unused")
	private int getWidth() {
		return width;
	}

	public final void setWidth(final int width) {
		this.width = width;
	}
	
	// ============================================================================

	@Override
	public final String toString() {
		// Prints every field in declaration order, and unset numbers print as 0. For example, a
		// fresh object gives
		// "BrowserInfo[uiVersion=0,userAgent=null,width=0,height=0,colorDepth=0,plugins={}]".
		return new StringBuilder()
			.append("BrowserInfo[uiVersion=").append(uiVersion)
			.append(",userAgent=").append(userAgent)
			.append(",width=").append(width)
			.append(",height=").append(height)
			.append(",colorDepth=").append(colorDepth)
			.append(",plugins=").append(plugins)
		.append(']').toString();
	}
}
