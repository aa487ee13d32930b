/*
 * Filename filter that accepts a name when the pattern matches anywhere in it, since find() is
 * used rather than matches(). The directory is ignored.
 */
package de.talnolor.framework;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

final class PatternFilenameFilter implements FilenameFilter {

	final Pattern pattern;

	PatternFilenameFilter(Pattern pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean accept(File dir, String filename) {
		return this.pattern.matcher(filename).find();
	}

}
