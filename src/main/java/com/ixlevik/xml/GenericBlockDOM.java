package com.ixlevik.xml;

import org.w3c.dom.Document;

/**
 * Root block of a parse tree built from a DOM, holding the parsed Document beside the tree.
 */
public class GenericBlockDOM extends GenericBlock {
    private static final long serialVersionUID = 2456817000813862521L;

    private transient Document document;

    public GenericBlockDOM(String name) {
        super(name);
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }
}
