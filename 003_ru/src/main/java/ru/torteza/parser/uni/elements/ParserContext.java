/*
 * Mutable holder passed to every parse call, carrying redirect parameters and a resource
 * directory; setters store the given references without copying, so later changes to the list show
 * through.
 */
package ru.torteza.parser.uni.elements;

import java.io.File;
import java.util.List;

public final class ParserContext {

	private List<String> redirectParams;
	private File resourceDir;

	public final List<String> getRedirectParams() {
		return redirectParams;
	}

	public final void setRedirectParams(List<String> redirectParams) {
		this.redirectParams = redirectParams;
	}

	private File getResourceDir() {
		return resourceDir;
	}

	public final void setResourceDir(File resourceDir) {
		this.resourceDir = resourceDir;
	}

}
