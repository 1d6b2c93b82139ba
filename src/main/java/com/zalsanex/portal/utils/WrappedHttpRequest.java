/*
 * Wraps a servlet request so that its body is read from a file instead of the network. The file
 * stream is opened once in the constructor and shared by getInputStream and getReader. The file's
 * length is reported as the content length, and the content type is always text/xml.
 */
package com.zalsanex.portal.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class WrappedHttpRequest extends HttpServletRequestWrapper {
    InputStream is;
    long contentLength;

	public WrappedHttpRequest(HttpServletRequest request, File wrappedInput) 
		throws FileNotFoundException {
		
		super(request);
		
		is=new FileInputStream(wrappedInput);
		contentLength=(wrappedInput.length());
	}
	
	public int getContentLength() {
		return (int) contentLength;
	}
	
	public ServletInputStream getInputStream() {
		// Every returned stream reads from the same file stream, so bytes consumed through one
		// call are gone for the next, and for getReader too.
		final InputStream myIs=is;
		return new ServletInputStream() {
			public int read() throws IOException {
				return myIs.read();
			}
		};
	}
	
	public BufferedReader getReader() {
		return new BufferedReader(new InputStreamReader(is));
	}
	
	public String getContentType() {
		return "text/xml";
	}
}
