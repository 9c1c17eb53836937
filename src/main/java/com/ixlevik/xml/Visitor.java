/*
 * Callback interface that visits parsed items and blocks, returning T.
 */
package com.ixlevik.xml;

public interface Visitor<T> {
    T visit(GenericItem field);

    T visit(GenericBlock block);
}
