package com.ixlevik.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Class representing a parse tree.
 * Contains a collection of both: GenericItem and GenericBlock.
 * A parse tree is a collection of blocks and items that follow a certain hierarchy.
 */
public class GenericBlock extends GenericItem implements Iterable<GenericItem>, Serializable {
    private static final long serialVersionUID = -6836007267078295138L;

    private List<GenericItem> items;

    /**
     * numberOfChildren is only the initial list capacity, not a limit.
     */
    public GenericBlock(String name, String value, int numberOfChildren) {
        super(name, value);
        items = new ArrayList<>(numberOfChildren);
    }

    public GenericBlock(String name, String value) {
        this(name, value, 0);
    }

    public GenericBlock() {
        this("", "");
    }
    
    public GenericBlock(String name) {
        this(name, "");
    }

    public GenericBlock(String name, int numberOfChildren) {
        this(name, "", numberOfChildren);
    }

    /**
	 * Adds the specified {@link GenericItem} to the last position of the current {@link GenericBlock} hierarchy.
	 * @param item - GenericItem or GenericBlock
	 * @return the {@link GenericBlock} hierarchy together with the added {@link GenericItem}/{@link GenericBlock} to the last position
	 */
    public GenericBlock add(GenericItem item) {
        // The item is not removed from any earlier parent's list. Adding it here only overwrites
        // its parent reference.
        item.setParent(this);
        // For a block, setDepth also renumbers its whole subtree.
        item.setDepth(getDepth() + 1);
        items.add(item);
        return this;
    }

    /*
	 * Adds the specified item to the specified position of the current GenericBlock hierarchy.
	 * An index out of range is ignored.
	 */
    public GenericBlock add(GenericItem item, int index) {
        // An index equal to the size is allowed and appends.
        if (index > items.size() || index < 0) {
            return this;
        }
    	item.setParent(this);
        item.setDepth(getDepth() + 1);
        items.add(index, item);
        return this;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public GenericItem getItemAt(int index) {
        // An index at or past the end returns null.
        if (index < items.size()) {
            return items.get(index);
        } else {
            return null;
        }
    }

    /**
	 * Puts the specified {@link GenericItem} at the needed position within the current {@link GenericBlock} hierarchy.
	 * @param item - GenericItem or GenericBlock
	 * @param index - position within the hierarchy
	 */
    public void setItemAt(GenericItem item, int index) {
        // Replaces in place without setting the new item's parent or depth. An index at or past
        // the end is ignored.
        if (index < items.size()) {
            items.set(index, item);
        }
    }

    @Override
    public <T> T accept(Visitor<T> sv) {
        return sv.visit(this);
    }

    /**
	 * Reports all {@link GenericItem} and {@link GenericBlock} in the whole tree according to the specified name indicator.
	 * @param name - name of items/blocks
	 * @return a collection of {@link GenericItem}/{@link GenericBlock}
	 * @see Collection
	 */
    public Collection<GenericItem> findAllItemsByName(String name) {
        // The search includes this block itself, so it is returned first when its own name
        // matches.
        FindItemsVisitor fiv = new FindItemsVisitor(name);
        accept(fiv);
        return fiv.getItems();
    }

    /**
	 * Reports all direct child {@link GenericItem}s according to the specified name indicator.
	 * @param name - name of items/blocks
	 * @return a collection of {@link GenericItem}s
	 * @see Collection
	 */
    public Collection<GenericItem> findItemsByName(String name) {
        List<GenericItem> list = new ArrayList<>();
        // A null name yields an empty list.
        if (name != null) {
            GenericItem item;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if (matchItemName(item, name)) {
                    list.add(item);
                }
            }
            return list;
        }
        return list;
    }

    /**
	 * Reports all direct child blocks according to the specified name indicator.
	 * @param name - name of block
	 * @return a collection of {@link GenericBlock}
	 * @see Collection
	 */
    public Collection<GenericBlock> findBlocks(String name) {
        List<GenericBlock> list = new ArrayList<>();
        if (name != null) {
            GenericItem item;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if (item instanceof GenericBlock) {
                    if (matchItemName(item, name)) {
                        list.add((GenericBlock)item);
                    }
                }
            }
            return list;
        }
        return list;
    }

    /*
	 * Reports all {@link GenericBlock} in the whole tree according to the specified name indicator.
	 */
    public Collection<GenericBlock> findAllBlocks(String block) {
        FindBlocksVisitor fbv = new FindBlocksVisitor(block);
        accept(fbv);
        return fbv.getFoundItems();
    }

    /*
	 * Reports the first of found {@link GenericItem} corresponding to the specified name.
	 */
    @Override
    public GenericItem findFirstItem(String name) {
        if (name != null) {
            GenericItem item;
            for (Iterator<GenericItem> iterator = items.iterator(); iterator.hasNext();) {
                item = iterator.next();
                if (matchItemName(item, name)) {
                    return item;
                }
            }
        }
        // A miss never returns null. It returns a new unattached item tagged TAG_ERROR, so callers
        // test isError().
        return getErrorItem();
    }

    /*
	 * Reports the first {@link GenericItem} in the whole tree corresponding to the specified name.
	 */
    public GenericItem findFirstItemInDepth(String name) {
        // The first match in document order, which can be this block itself.
        Collection<GenericItem> c = findAllItemsByName(name);
        if (c.isEmpty()) {
            return getErrorItem();
        } else {
            return c.iterator().next();
        }
    }
    
	/**
	 * Removes all items with a particular name.
	 * @param name - item name/tag
	 * @see GenericItem#getTag()
	 */
    public void removeItems(String name) {
        GenericItem item;
        Iterator<GenericItem> it = items.iterator();
        while(it.hasNext()) {
            item = it.next();
            // Only direct children are removed. The name must equal exactly, without the prefix
            // matching of matchItemName, and must not be null.
            if (name.equals(item.getName())) {
                it.remove();
            }
        }
    }
    
	/*
	 * Inserts a particular {@link GenericItem} after another {@link GenericItem}.
	 * If the other item doesn't exist in the collection or is the last one, the current item is added to the last position of the {@link List}.
	 */
    public void insertItemAfter(GenericItem item, GenericItem itemAfter) {
        // indexOf uses GenericItem equality, which is identity here. If itemAfter is absent,
        // indexOf gives -1 and index 0, so the item is appended.
        int index = items.indexOf(itemAfter) + 1;
        if (index > 0 && index < items.size()) {
            item.setParent(this);
            item.setDepth(getDepth() + 1);
            items.add(index, item);
        } else {
            add(item);
        }
    }
    
	/*
	 * Inserts a particular {@link GenericItem} before another {@link GenericItem}.
	 * If the other item doesn't exist in the collection, the current item is added to the last position of the {@link List}.
	 */
    public void insertItemBefore(GenericItem item, GenericItem itemBefore) {
        int index = items.indexOf(itemBefore);
        if (index >= 0 && index < items.size()) {
            item.setParent(this);
            item.setDepth(getDepth() + 1);
            items.add(index, item);
        } else {
            add(item);
        }
    }
    
    /**
	 * Removes the first occurrence of the specified element from the child items.
	 * @return true if the specified element is present
	 */
    public boolean removeItem(GenericItem item) {
        // The item's parent and depth are left unchanged.
        return items.remove(item);
    }

    @Override
    protected void setDepth(long depth) {
        super.setDepth(depth);
        // Children sit one level below, and child blocks pass this on to their own children.
        long newDepth = depth + 1;
        for (GenericItem item: items) {
            item.setDepth(newDepth);
        }
    }
    
    /**
	 * Return all elements of the current {@link List}.
	 * @return all elements as a {@link List}
	 */
    public List<GenericItem> getItems() {
        // This is the live list. Changes made through it skip the parent and depth updates done by
        // add.
        return items;
    }

    /*
	 * Reports the first of found {@link GenericBlock} corresponding to the specified name.
	 */
    public GenericBlock findFirstBlock(String name) {
        if (name != null) {
            GenericItem item;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if (item instanceof GenericBlock) {
                    if (matchItemName(item, name)) {
                        return (GenericBlock)item;
                    }
                }
            }
        }
        // Like findFirstItem, a miss returns a new unattached block tagged TAG_ERROR instead of
        // null.
        return getErrorBlock();
    }
    
    protected GenericBlock getErrorBlock() {
        return new GenericBlock(TAG_ERROR);
    }

    @Override
    public Iterator<GenericItem> iterator() {
        return items.iterator();
    }

    /**
	 * Adds an item by a slash-separated path.
	 * @param path - slash-separated path
	 * @param value - value of needed item
	 */
    public void addPath(String path, String value, boolean merge) {
        addPath(path, new GenericItem("", value), merge);
    }

    public void addPath(String value, boolean merge, String ...pathParts) {
        addPath(new GenericItem("", value), merge, pathParts);
    }
    
    /**
	 * Adds a GenericItem hierarchy by a slash-separated path.
	 * @param path - slash-separated path
	 * @param newItem - GenericItem
	 * @param merge - if true and if items with the same path already exists - updates existing items, 
	 *                             else - creates new ones
	 */
    public void addPath(String path, GenericItem newItem, boolean merge) {
    	// For example, a/b/c makes or reuses blocks a and b and puts item c in b. A leading slash
    	// adds a first part with an empty name, while trailing empty parts are dropped by split.
    	String[] pathParts = path.split("/");
        addPath(newItem, merge, pathParts);
    }

    /**
	 * Adds a {@link GenericItem} hierarchy by path parts.
	 * @param newItem - {@link GenericItem}
	 * @param merge - if true and if items with the same path already exists - updates existing items, 
	 *                             else - creates new ones
	 * @param pathParts - names along the path, the last one is the name of the item
	 */
    public void addPath(GenericItem newItem, boolean merge, String ...pathParts) {
        GenericBlock lastBlock = this;
        // At least one part is required. With none, the last-part lookup below indexes -1.
        for (int i = 0; i < pathParts.length - 1; i++) {
            String name = pathParts[i];
            GenericBlock gb = lastBlock.findFirstBlock(name);
            // Without merge, a new block is added even when one with the same name already exists.
            if (!merge || gb.isError()) {
                gb = new GenericBlock(name);
                lastBlock.add(gb);
            }
            lastBlock = gb;
        }
        String name = pathParts[pathParts.length - 1];
        // findFirstItem matches blocks as well as items, so a merge can update a block of that
        // name.
        GenericItem gi = lastBlock.findFirstItem(name);
        // On merge, newItem itself is never attached. Only its value and attributes are copied,
        // and existing attributes it lacks are kept.
        if (!merge || gi.isError()) {
            newItem.setName(name);
            lastBlock.add(newItem);
        } else {
            gi.setValue(newItem.getValue());
            for (GenericItem attr: newItem.getAllAttributes()) {
                gi.setAttribute(attr.getName(), attr.getValue());
            }
        }
    }

    /**
	 * Get an item by a slash-separated path.
	 * @param path - slash-separated path
	 * @return a {@link GenericItem} corresponding to a needed path
	 */
    public GenericItem getItemByPath(String path) {
        String[] pathParts = path.split("/");
        return getItemByPath(pathParts);
    }

    /**
	 * Get a {@link GenericItem} by path parts.
	 * @param pathParts - names along the path, the last one is the name of the item
	 * @return a GenericItem corresponding to a needed path
	 */
    public GenericItem getItemByPath(String ...pathParts) {
        GenericBlock lastBlock = this;
        for (int i = 0; i < pathParts.length - 1; i++) {
            String name = pathParts[i];
            GenericBlock gb = lastBlock.findFirstBlock(name);
            // Stops at the first missing segment and returns that error block.
            if (gb.isError()) {
                return gb;
            }
            lastBlock = gb;
        }
        // The last part may name either an item or a block.
        return lastBlock.findFirstItem(pathParts[pathParts.length - 1]);
    }
}
