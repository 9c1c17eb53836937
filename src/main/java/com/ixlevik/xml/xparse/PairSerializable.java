package com.ixlevik.xml.xparse;

import java.io.Serializable;

/**
 * Both parts are bound to Serializable so the pair can be serialized as a whole.
 */
public class PairSerializable<F extends Serializable, S extends Serializable> extends Pair<F, S>
    implements Serializable {
    private static final long serialVersionUID = 4274559744240346746L;

    /**
     * Creates a serializable pair.
     * 
     * @param first
     *            the first value of the new pair
     * @param second
     *            the second value of the new pair
     */

    public PairSerializable(final F first, final S second) {
        super(first, second);
    }

}
