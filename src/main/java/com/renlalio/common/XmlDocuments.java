/*
 * Offers static methods to parse, check and serialize XmlNode trees. Each result, including any
 * null or false, comes straight from the factory call it wraps.
 */
package com.renlalio.common;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static entry points that delegate to com.renlalio.common.xml.XmlContextFactory. createNode builds a
 * detached XmlElement.
 */
public class XmlDocuments {
    public XmlDocuments()
	{
		
	}

    static public XmlNode parse(InputStream is)
	{
    	return com.renlalio.common.xml.XmlContextFactory.parseXml(is);
	}

    static public boolean validate(InputStream is)
    {
    	return com.renlalio.common.xml.XmlContextFactory.canParse(is);
    }

    static public boolean write(XmlNode node, OutputStream os)
    {
    	return com.renlalio.common.xml.XmlContextFactory.writeXml(node, os);
    }

    static public XmlNode createNode(String name)
    {
    	return new XmlElement(name);
    }
}
