/*
 * Camel bean that deletes every file named "<resourceId>.jpg" in a collection directory under
 * resourceBaseDir and in all its subdirectories. The resourceId and collection message headers
 * supply the names, and the message body is returned unchanged.
 */
package com.zalsanex.portal.actions;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.camel.Body;
import org.apache.camel.Headers;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.w3c.dom.Document;

/**
 * 
 * ThumbnailRemover
 *
 * deletes the thumbnails of a resource within a collection directory
 * 
 */
public class ThumbnailRemover {

	File resourceBaseDir;

	public File getResourceBaseDir() {
		return resourceBaseDir;
	}
	
	public void setResourceBaseDir(File resourceBaseDir) {
		this.resourceBaseDir = resourceBaseDir;
	}

	public Document removeThummbnails(
			@Body Document doc,
			@Headers Map<String,Object> headers) {
		String resourceId = (String) headers.get("resourceId");
		NameFileFilter filter = new NameFileFilter(resourceId + ".jpg");
		File userDir = new File(resourceBaseDir,(String)headers.get("collection"));
		// A collection that resolves outside the base, such as "../other", or to the base itself,
		// leaves the message untouched and deletes nothing.
		if(!isWithinBaseDir(userDir)) {
			return doc;
		}
		// DirectoryFileFilter makes the listing recurse into every subdirectory.
		Collection<File> res = FileUtils.listFiles(userDir, filter, DirectoryFileFilter.DIRECTORY);
		for(File f: res) {
			FileUtils.deleteQuietly(f);
		}
		return doc;
	}

	private boolean isWithinBaseDir(File dir) {
		// When no base directory is configured, the check uses the current working directory.
		File base = resourceBaseDir != null ? resourceBaseDir : new File("");
		try {
			String basePath = base.getCanonicalPath();
			String dirPath = dir.getCanonicalPath();
			// A separator is appended so that a base of "/data/res" does not accept "/data/res2".
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return dirPath.startsWith(prefix);
		} catch (IOException e) {
			// If a path cannot be resolved, it is treated as outside the base.
			return false;
		}
	}
}
