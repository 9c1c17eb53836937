package com.ixlevik.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class representing a parse item/node.
 * A parse tree consists of items of GenericItem type and items of GenericBlock type that are containers themselves.
 * An instance of GenericItem has its name/tag, corresponding value, attributes and parent. 
 */
public class GenericItem implements Serializable {
    private static final long serialVersionUID = 3262974323911743283L;
    
    /**
     * The name starts with a digit, so it cannot be a valid XML element name. This keeps it from
     * colliding with parsed tags.
     */
    public static final String TAG_ERROR = "1error";
    
    private String name;
    private String value;

    private GenericItem parent = null;
    private long depth = 0;
    private Map <String, String> attributes;

    public GenericItem(String name, String value) {
        setName(name);
        setValue(value);
    }

    public GenericItem() {
        this("", "");
    }

    public GenericItem(String name) {
        this(name, "");
    }

    /**
	 * Reports the name of the current item.
	 * @return the name of the item
	 */
    public String getName() {
        return name;
    }

    /**
	 * Reports the name of the current item.
	 * @return the name of the item
	 */
    public String getTag() {
        return name;
    }

    /**
	 * Reports the value of the current item.
	 * @return the value of the item
	 */
    public String getValue() {
        return value;
    }

    public void setName(String name) {
        // A null name is stored as an empty string, so getName never returns null.
        this.name = name != null ? name : "";
    }
    
    public void setTag(String name) {
        this.name = name != null ? name : "";
    }

    /**
	 * Sets the needed value for the current item.
	 * @param value - new item value to set
	 */
    public void setValue(String value) {
        // A null value is stored as an empty string.
        this.value = value != null ? value : "";
    }

    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
    
    /**
	 * Reports the parent of the current item.
	 * @return the parent of the item
	 */
    public GenericItem getParent() {
        return parent;
    }
    
    /**
	 * Sets the new parent for the current item.
	 * @param parent - new parent of item
	 */
    public void setParent(GenericItem parent) {
        this.parent = parent;
    }

    public long getDepth() {
        return depth;
    }

    /*
	 * Sets the needed attribute for a particular item. 
	 * @param attr - name of attribute
	 * @param val - value of attribute
	 */
    public void setAttribute(String attr, String val) {
        // A null name or value is ignored, so this method cannot remove an attribute.
        if (attr == null || val == null) {
            return;
        }
        createAttrMap();
        attributes.put(attr, val);
    }

    /**
	 * Reports the value of the attribute of the current item by its name. 
	 * @return attribute value of item
	 */
    public String getAttribute(String name) {
        if (name == null || attributes == null) {
            return null;
        }
        return attributes.get(name);
    }

    /**
	 * Reports the collection of all attributes of the current item. 
	 * @return a collection of all item`s attribute
	 */
    public List<GenericItem> getAllAttributes() {
        if (attributes == null) {
            return new ArrayList<GenericItem>();
        }

        List<GenericItem> attrs = new ArrayList<GenericItem>(attributes.size());
        // The returned items are copies, so changing them does not change this item's attributes.
        for (String name: attributes.keySet()) {
            String value = getAttribute(name);
            if (value != null) {
                attrs.add(new GenericItem(name, value));
            }
        }
        return attrs;
    }

    public void copyAttributes(GenericItem item) {
        // Merges into the existing attributes, and keys already present are overwritten.
        if (item.attributes == null) {
            return;
        }
        createAttrMap();

        for (String key: item.attributes.keySet()) {
            attributes.put(key, item.getAttribute(key));
        }
    }

    protected void setDepth(long val) {
        depth = val;
    }

    /**
	 * Reports the first of the found item corresponding to the specified name. 
	 * @param name - the name of needed item
	 * @return item found by name
	 */
    public GenericItem findFirstItem(String name) {
        // A plain item can only match itself.
        if (matchItemName(this, name)) {
            return this;
        }
        return getErrorItem();
    }

    /**
	 * Reports whether the current item has a TAG_ERROR or not. 
	 * @return true if the item has TAG_ERROR
	 */
    public boolean isError() {
        return TAG_ERROR.equals(getTag());
    }

    /**
	 * Reports the amount of child items; a plain item has none. 
	 * @return the amount of items in a tree
	 */
    public int getItemCount() {
        return 0;
    }

    /**
	 * Reports the child item by position; a plain item has none. 
	 * @return the item by index
	 */
    public GenericItem getItemAt(int index) {
        return null;
    }

    /**
     * A new unattached item is returned on every call.
     */
    protected GenericItem getErrorItem() {
        return new GenericItem(TAG_ERROR, "");
    }

    public static boolean matchItemName(GenericItem target, String name) {
        if (target.getName() != null && name != null) {
            // A bare name also matches any prefix, so Document matches ns:Document but not
            // nsDocument. A prefixed name must match exactly.
            if (target.getName().equals(name) || 
                target.getName().endsWith(":" + name)) {
                return true;
            }
        }

        return false;
    }

    protected void createAttrMap() {
        if (attributes == null) {
            // A TreeMap orders attributes by name, not by their order in the document.
            attributes = new TreeMap<String, String>();
        }
    }

    @Override
    public String toString() {
        return "[name=" + name + ", value=" + value + ", attributes=" + attributes + "]";
    }
}
