/*
 * Keeps a node's attributes and its children in two HashMaps keyed by name, so each name holds at
 * most one child. createChild with an existing name replaces the earlier child and ignores
 * autoAppend. setAttribute stores the value but returns false.
 */
package com.renlalio.common;

import android.os.Bundle;

import java.util.HashMap;

public class XmlElement implements XmlNode {

	private String name = "";
	private HashMap<String, String> attributes = new HashMap<>();
	private HashMap<String, XmlElement> children = new HashMap<>();

	public XmlElement(String name) {
		this.name = name;
	}

	/**
	 * Matches only the exact key, so a path such as "android/current" finds only a child stored
	 * under that whole string.
	 */
	@Override
	public XmlNode getChild(String name) {
		return children.get(name);
	}

	@Override
	public XmlNode getChildAt(int index) {
		return null;
	}

	@Override
	public XmlNode findChild(String name) {
		return null;
	}

	@Override
	public XmlNode createChild(String name, boolean autoAppend) {
		XmlElement child = new XmlElement(name);
		children.put(name, child);
		return child;
	}

	@Override
	public XmlNode appendChild(XmlNode node) {
		return null;
	}

	@Override
	public XmlNode adoptChild(XmlNode node) {
		return null;
	}

	@Override
	public boolean removeChild(String name) {
		return children.remove(name) != null;
	}

	@Override
	public boolean setAttribute(String name, String value) {
		attributes.put(name, value);
		return false;
	}

	@Override
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public boolean removeAttribute(String name) {
		return attributes.remove(name) != null;
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String[] getAttributeNames() {
		return null;
	}

	/**
	 * This overload has no postThisNode flag and is not part of XmlNode.
	 */
	public XmlNode selectNode(String url, boolean parseReply,
			boolean usePost) {
		return null;
	}

	@Override
	public XmlNode selectNode(String url, boolean postThisNode,
			boolean parseReply, boolean usePost) throws Exception {
		return null;
	}

	@Override
	public Bundle toBundle() {
		return null;
	}

}
