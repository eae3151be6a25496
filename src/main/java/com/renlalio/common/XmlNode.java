package com.renlalio.common;

import android.os.Bundle;

/**
 * A node in an XML tree with children looked up by name and string attributes.
 */
public interface XmlNode {
	public XmlNode getChild(String name);
	public XmlNode getChildAt(int index);
	public XmlNode findChild(String name);
	public XmlNode createChild(String name, boolean autoAppend);
	public XmlNode appendChild(XmlNode node);
	public XmlNode adoptChild(XmlNode node);
	public boolean removeChild(String name);
	public boolean setAttribute(String name, String value);
	public String getAttribute(String name);
	public boolean removeAttribute(String name);
	public int getChildCount();
	public boolean isEmpty();
	public String getName();
	public String[] getAttributeNames();
	/**
	 * Resolves a node path. The three flags tune the lookup, and implementations may throw.
	 */
	public XmlNode selectNode(String nodePath, boolean allowEmpty, boolean autoCreate, boolean absolutePath) throws Exception;
	public Bundle toBundle();
}
