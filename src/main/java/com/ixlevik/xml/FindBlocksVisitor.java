/*
 * Collects every GenericBlock whose name matches into one list, in pre-order. The same list is
 * returned from each visit and from getFoundItems, so all results of the walk end up in it.
 */
package com.ixlevik.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * FindBlocksVisitor - search for all blocks corresponding to this name in the generic tree. 
 */
public class FindBlocksVisitor implements Visitor<List<GenericBlock>> {
    String blockName = null;
    /**
     * The list is never cleared, so reusing one visitor on a second tree appends to the earlier
     * results.
     */
    List<GenericBlock> foundItemsList = new ArrayList<>();

    protected FindBlocksVisitor(String blockName) {
        this.blockName = blockName;
    }

    @Override
    public List<GenericBlock> visit(GenericItem si) {
        return foundItemsList; // leaf
    }

    @Override
    public List<GenericBlock> visit(GenericBlock sb) {
        if (GenericItem.matchItemName(sb, blockName)) {
            foundItemsList.add(sb);
        }

        for (int i = 0; i < sb.getItemCount(); i++) {
            sb.getItemAt(i).accept(this);
        }

        return foundItemsList;
    }
    
	protected Collection<GenericBlock> getFoundItems() {
        return foundItemsList;
    }
}
