package com.dorvador.reader.impl;

import com.dorvador.reader.v3.Render;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The render given when no render can be made for a document (see Util.render): it has no
 * document, opens nothing and answers every request empty. Streams are null, as when a render's
 * file is not ready; searches write no hits; the page count is 0.
 */
public class EmptyRender extends Render {

    /** The only instance. */
    public static final EmptyRender SINGLE = new EmptyRender();

    private EmptyRender() {
        super();
    }

    @Override
    public int count() throws IOException {
        return 0;
    }

    @Override
    public InputStream info() throws IOException {
        return null;
    }

    @Override
    public InputStream image(int page, int width, String format) throws IOException {
        return null;
    }

    @Override
    public InputStream image(int page, String format, int dpi, int state) throws IOException {
        return null;
    }

    @Override
    public InputStream text(int page) throws IOException {
        return null;
    }

    @Override
    public InputStream outline() throws IOException {
        return null;
    }

    @Override
    public void search(OutputStream out, String find, int startPage, int count, int searchFlag, String user) {
        try {
            out.write("[]".getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            // nothing to answer with
        }
    }

    @Override
    public void search(OutputStream out, String uid, int index, String user) throws IOException {
        out.write(("{\"index\":" + index + ",\"line\":[]}").getBytes("UTF-8"));
        out.flush();
    }

    @Override
    public InputStream link(int page) throws IOException {
        return null;
    }

    @Override
    public InputStream signature() throws IOException {
        return null;
    }

    @Override
    public String verify(String sid) throws IOException {
        return null;
    }

    @Override
    public InputStream annotation(int page) throws IOException {
        return null;
    }
}
