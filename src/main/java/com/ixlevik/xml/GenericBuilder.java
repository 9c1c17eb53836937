package com.ixlevik.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Builds a {@link GenericBlock} tree from SAX parsing events.
 */
public class GenericBuilder implements ContentHandler, LexicalHandler {
    /**
     * Builds the tree by keeping open elements on elemStack. Each element starts as a block and is
     * attached to its enclosing element only when it closes.
     */
    protected GenericBlock rootBlock = null;
    protected GenericItem currentItem = null;
    protected List<GenericItem> elemStack = new ArrayList<>();
    protected int limitParseLength;
    protected int approximateSize;
    protected StringBuilder contentBuff = new StringBuilder();
    protected Locator locator;

    public GenericBuilder(int limitParseLength) {
        this.limitParseLength = limitParseLength;
    }

    /*
	 * Marks the beginning of every XML element.
	 * @param namespaceURI	the Namespace URI
	 * @param localName		the local name. If Namespace processing is not
	 *						being performed, this is the same as the
	 *						qualified name.
	 * @param qName			the qualified XML name (with prefix). If the
	 *						qualified name is not available, this is the empty
	 *						string.
	 * @param atts			the attributes attached to the element. If there
	 *						are no attributes, it shall be an empty
	 *						Attributes object.
	 */
    @Override
    public void startElement(String namespaceURI, String localName, String qName,
        Attributes atts) throws SAXException {
        // The text buffer is cleared at every element start, so only text after the last start tag
        // becomes a leaf's value. Text of an element that has child elements is not kept.
        contentBuff.setLength(0);

        GenericBlock element = new GenericBlock(qName);
        // A limit of -1 turns off size counting. Otherwise, for example, <ab x="1"> adds 2+2 for
        // the name and 1+1+3 for the attribute, which is 9.
        if (limitParseLength != -1) {
            approximateSize += qName.length() + 2;
        }

        for (int i = 0; i < atts.getLength(); i++) {
            element.setAttribute(atts.getQName(i), atts.getValue(i));
            if (limitParseLength != -1) {
                approximateSize += atts.getQName(i).length() + atts.getValue(i).length() + 3;
            }
        }

        // The first element started becomes the root.
        if (getDepth() == -1) {
            rootBlock = element;
        }

        // A null currentItem marks that the newly opened element has no closed child yet.
        currentItem = null;

        try {
            push(element);
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }

    /*
	 * Marks the end of every XML element.
	 * @param namespaceURI	The Namespace URI
	 * @param localName		The local name. If Namespace processing is not
	 *						being performed, this is the same as the qualified
	 *						name.
	 * @param qName			The qualified name (with prefix). If the
	 *						qualified name is not available, this is the empty
	 *						string.
	 */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) 
        throws SAXException {
        if (limitParseLength != -1) {
            approximateSize += qName.length() + 2;
        }

        if (!elemStack.isEmpty()) {
            GenericItem element = peek();
            // An element with no child elements closes as a plain item that holds its attributes
            // and buffered text, in place of the block that was pushed.
            if (currentItem == null) {
                currentItem = new GenericItem(element.getName(), element.getValue());
                currentItem.copyAttributes(element);
                currentItem.setValue(contentBuff.toString());
                if (limitParseLength != -1) {
                    approximateSize += contentBuff.length();
                }
            }

            // A node with no parent is the element being closed now. It is popped and added to the
            // element beneath it on the stack.
            GenericBlock parent = (GenericBlock)currentItem.getParent();
            if (parent == null) {

                pop();
                if (elemStack.isEmpty()) {
                    // The root has nothing to attach to and stays reachable through rootBlock.
                    return;
                }
                parent = (GenericBlock)peek();
            }
            parent.add(currentItem);
            currentItem = parent;

            // The check runs after attaching and only at element ends, so the size can pass the
            // limit by up to one element before the parse stops.
            if (limitParseLength != -1 && approximateSize > limitParseLength) {
                closeTruncatedContent(parent);
                throw new TruncatedXMLException();
            }
        }
    }

    /*
	 * When the parsed data is limited, adds a TRUNCATED marker to the parent and
	 * attaches all still open elements of the stack to their parents.
	 * @param parent			The parent item
	 */
    protected void closeTruncatedContent(GenericBlock parent) {
        GenericItem marker = new GenericItem("TRUNCATED", null);
        parent.add(marker);
        // Joins each still-open block to the one below it on the stack, so rootBlock reaches
        // everything parsed before the limit.
        for (int i = 0; i < getDepth(); i++) {
            GenericBlock current = (GenericBlock)elemStack.get(i);
            GenericBlock child = (GenericBlock)elemStack.get(i + 1);
            if (child.getParent() == null) {
                current.add(child);
            }
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void startDocument() throws SAXException {
        // Empty by default
    }

    @Override
    public void endDocument() throws SAXException {
        // Empty by default
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        contentBuff.append(ch, start, length);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Empty by default
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        // Empty by default
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // Empty by default
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        // Empty by default
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        // Empty by default
    }

    public GenericBlock getRootBlock() {
        // Never returns null. If no element was parsed, the result is an empty block.
        return rootBlock != null ? rootBlock :  new GenericBlock();
    }

    /**
     * Returns the current depth of the element stack.
     */
    private int getDepth() {
        // Gives -1 when the stack is empty.
        return elemStack.size() - 1;
    }

    protected void push(GenericItem item) {
        elemStack.add(item);
    }

    /**
     * Returns the top item of the element stack.
     */
    protected GenericItem peek() {
        if (getDepth() == -1) {
            return null;
        }
        return elemStack.get(getDepth());
    }

    protected GenericItem pop() {
        if (getDepth() == -1) {
            return null;
        }
        return elemStack.remove(getDepth());
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        // Empty by default
    }

    @Override
    public void endDTD() throws SAXException {
        // Empty by default
    }

    @Override
    public void startEntity(String name) throws SAXException {
        // Empty by default
    }

    @Override
    public void endEntity(String name) throws SAXException {
        // Empty by default
    }

    @Override
    public void startCDATA() throws SAXException {
        // A CDATA section is handled as an extra child element with an empty name. The enclosing
        // element therefore ends as a block rather than a plain item.
        startElement(null, null, "", new AttributesImpl());
        GenericItem current = peek();
        if (current != null) {
            current.setValue(ParserConstants.CDATA_SECTION_START);
        }
    }

    @Override
    public void endCDATA() throws SAXException {
        GenericItem current = peek();
        if (current != null) {
            contentBuff.insert(0, current.getValue()).append(ParserConstants.CDATA_SECTION_END);
        }
        endElement(null, null, "");
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
        // Empty by default
    }
}
