/*
 * Wraps a servlet response so that its body goes into a file. The file stream is opened in the
 * constructor and shared by getOutputStream and getWriter. Methods that are not overridden, such
 * as headers and status, still reach the wrapped response.
 */
package com.zalsanex.portal.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class WrappedHttpResponse extends HttpServletResponseWrapper {
	OutputStream os;
	
	public WrappedHttpResponse(HttpServletResponse response, File tempFile) 
		throws FileNotFoundException {
		super(response);
		os=new FileOutputStream(tempFile);
	}
	
	public ServletOutputStream getOutputStream() {
		final OutputStream myOs=os;
		return new ServletOutputStream() {
			public void write(int b) throws IOException {
				myOs.write(b);
			};
		};
	}
	
	public PrintWriter getWriter() {
		// Each call builds a new UTF-8 writer over the shared stream, so text reaches the file
		// only after that writer is flushed.
		return new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
	}
}
