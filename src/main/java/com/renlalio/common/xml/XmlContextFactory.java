/*
 * Entry points that turn a stream into an XmlDomContext and write one back. parseXml returns null
 * for a null stream or a failed parse, and writeXml only handles XmlDomContext instances.
 */
package com.renlalio.common.xml;

import com.renlalio.common.XmlNode;

import java.io.InputStream;
import java.io.OutputStream;

public final class XmlContextFactory {
	static public boolean canParse(InputStream inputStream)
	{
		// Reports false for every stream.
		return false;
	}
	
	static public final XmlNode parseXml(InputStream inputStream)
	{
		if( inputStream==null )return null;
		XmlDomContext context = new XmlDomContext(inputStream);
		if( !context.isValid() ) return null;
		return context;
	}
	
	static public final boolean writeXml(XmlNode context,OutputStream outputStream)
	{
		if( context instanceof XmlDomContext )
			return ((XmlDomContext) context).writeTo(outputStream);
		return false;
	}


}
