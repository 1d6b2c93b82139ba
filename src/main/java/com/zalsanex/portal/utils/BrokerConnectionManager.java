package com.zalsanex.portal.utils;

import com.zalsanex.client.StoreClient;

import java.io.File;

import javax.servlet.ServletContext;

import org.objectml.util.Settings;

/**
 * Hands out clients of the object store, whose folder is the setting
 * com.109lab.store.dir, else "store" in the web application's temporary folder
 */
public class BrokerConnectionManager {

	public static StoreClient getStoreClient(ServletContext context, Settings settings) {
		String dir = settings.getProperty("com.109lab.store.dir");
		// The servlet container sets javax.servlet.context.tempdir to a File, a temporary folder
		// private to this web application.
		return new StoreClient(dir != null ? new File(dir)
				: new File((File) context.getAttribute("javax.servlet.context.tempdir"), "store"));
	}
}
