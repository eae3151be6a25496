/*
 * Defines an XML tree node: lookup of children by name or index, creating, attaching and removing
 * children, reading and writing attributes, fetching a URL as a node, and conversion to a Bundle.
 * XmlElement implements it, and XmlDocuments.parse returns it.
 */
package com.renlalio.common;

import android.os.Bundle;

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
	 * Requests url. The three flags tune the request, and implementations may throw.
	 */
	public XmlNode selectNode(String url, boolean postThisNode, boolean parseReply, boolean usePost) throws Exception;
	public Bundle toBundle();
}
