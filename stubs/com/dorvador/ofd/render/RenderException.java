// Stand-in for the missing OFD engine: failure to open, render or save a document.
package com.dorvador.ofd.render;

public class RenderException extends Exception {
	private static final long serialVersionUID = 1L;

	public RenderException(String message) {
		super(message);
	}

	public RenderException(String message, Throwable cause) {
		super(message, cause);
	}
}
