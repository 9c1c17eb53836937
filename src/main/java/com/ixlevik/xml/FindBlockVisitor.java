/*
 * Depth-first pre-order search that returns the first GenericBlock whose name matches blockName,
 * exactly or after a colon prefix. Plain items are leaves and yield null.
 */
package com.ixlevik.xml;

/**
 * FindBlockVisitor - search for block by name in the generic tree.
 */
public class FindBlockVisitor implements Visitor<GenericBlock> {
    String blockName = null;

    public FindBlockVisitor(String blockName) {
        this.blockName = blockName;
    }

    @Override
    public GenericBlock visit(GenericItem si) {
        return null; // leaf
    }

    @Override
    public GenericBlock visit(GenericBlock sb) {
        if (GenericItem.matchItemName(sb, blockName)) {
            return sb;
        }
        GenericBlock result = null;
        // Children are tried in order, so an earlier sibling subtree wins over a later one.
        for (int i = 0; i < sb.getItemCount(); i++) {
            result = sb.getItemAt(i).accept(this);
            if (result != null) {
                break;
            }
        }
        return result;
    }
}
