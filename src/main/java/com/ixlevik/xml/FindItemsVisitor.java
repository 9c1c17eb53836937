/*
 * Collects every node whose name matches, blocks and plain items alike, into one list in
 * pre-order, so a matching block comes before its matching descendants.
 * GenericBlock.findFirstItemInDepth relies on this order when it takes the first element.
 */
package com.ixlevik.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * FindItemsVisitor - search for all items corresponding to this name in the generic tree. 
 */
public class FindItemsVisitor implements Visitor<List<GenericItem>> {
    String name = null;
    /**
     * All visits share this list and it is never cleared, so a second accept call on the same
     * visitor appends.
     */
    List<GenericItem> foundItemsList = new ArrayList<>();

    public FindItemsVisitor(String name) {
        this.name = name;
    }

    @Override
    public List<GenericItem> visit(GenericItem si) {
        if (GenericItem.matchItemName(si, name)) {
            foundItemsList.add(si);
        }
        return foundItemsList;
    }

    @Override
    public List<GenericItem> visit(GenericBlock sb) {
        if (GenericItem.matchItemName(sb, name)) {
            foundItemsList.add(sb);
        }
        for (int i = 0; i < sb.getItemCount(); i++) {
            sb.getItemAt(i).accept(this);
        }
        return foundItemsList;
    }
    
    public Collection<GenericItem> getItems() {
        return foundItemsList;
    }
}
