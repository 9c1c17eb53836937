/*
 * Depth-first pre-order search for the first node, block or plain item, whose name matches tag. A
 * block's own match is returned before its children are searched, and a null tag makes every visit
 * return null.
 */
package com.ixlevik.xml;

/**
 * FindItemVisitor - search for an item with this name in the generic tree.
 */
public class FindItemVisitor implements Visitor<GenericItem> {
    private String tag = null;

    public FindItemVisitor(String tag) {
        this.tag = tag;
    }

    @Override
    public GenericItem visit(GenericItem ai) {
        if (tag == null) {
            return null;
        } else if (GenericItem.matchItemName(ai, tag)) { 
            return ai;
        }
        return null;
    }

    @Override
    public GenericItem visit(GenericBlock ab) {
        if (tag == null) {
            return null;
        } else if (GenericItem.matchItemName(ab, tag)) {
            return ab;
        }

        GenericItem result = null;
        // The loop stops at the first child subtree that gives a hit.
        for (int i = 0; i < ab.getItemCount(); i++) {
            result = ab.getItemAt(i).accept(this);
            if (result != null) {
                break;
            }
        }
        return result;
    }
}
