/*
 * Wraps one DOM Element as an XmlNode. It parses streams into documents, reads and edits
 * attributes, text and child elements, searches by slash paths or XPath, serializes, turns a tree
 * into a Bundle, and can send the element over HTTP and wrap the reply. Children returned by
 * getChildAt, getChild and createChild are new wrappers over the same live elements, so edits
 * through them change this document. findChild returns copies in a separate document, and
 * appendChild and adoptChild insert copies of their argument. A failed parse leaves root null,
 * which isValid reports and callers should check first. Each wrapper caches its element children
 * and drops that cache in its own mutating methods.
 */
package com.renlalio.common.xml;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.renlalio.common.XmlNode;
import com.renlalio.common.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDomContext implements XmlNode {
	
	/**
	 * Only parse sets this; wrappers built from an Element leave it null and reach the document
	 * through root.getOwnerDocument().
	 */
	private Document document = null;
	/**
	 * The element every method reads and edits; null after a failed parse.
	 */
	private Element root = null;
	
	public XmlDomContext(Element e)
	{
		root = e;
	}
	
	public XmlDomContext() {
		
	}
	
	public XmlDomContext(InputStream inputStream)
	{
		// A null stream is rejected here, while parse errors only leave root null.
		if( inputStream==null )
			throw new IllegalArgumentException( "InputStream cannot be null" );
		InputSource inputSource = new InputSource( inputStream );
		parse(inputSource);
	}
	
	/**
	 * Loads the fixed template documents used by findChild and selectNode.
	 */
	private XmlDomContext(StringReader in)
	{
		InputSource inputSource = new InputSource();
	    inputSource.setCharacterStream( in );
	    parse(inputSource);
	}
	
	private void parse(InputSource xml)
	{
	    try {
			DocumentBuilderFactory objDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
			objDocumentBuilderFactory.setNamespaceAware(true);
			try {
				// Turns off external general and parameter entities; a parser without these
				// features keeps its defaults and parsing still goes ahead.
				objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch ( ParserConfigurationException x ) {
				// the parser does not support these features
			}
			// Any exception from here on is printed to standard output and swallowed, leaving root
			// null.
			document = objDocumentBuilderFactory.newDocumentBuilder().parse( xml );
			document.normalizeDocument();
			root = document.getDocumentElement();
			if( root == null)
				throw new Exception( "XmlDomContext needs root element" );
		} catch ( SAXException x )
		{
			System.out.println( x.toString() );
		} catch ( Exception x ) {
			System.out.println( x.toString() );
		}
	}

	@Override
	public String getName() {
		return root.getTagName();
	}

	@Override
	public String[] getAttributeNames() {
		// Keeps only attribute nodes, in NamedNodeMap order; an element without attributes gives
		// an empty array.
		final short att_type = Node.ATTRIBUTE_NODE;
		Vector<String> v = new Vector<String>();
		NamedNodeMap attMap = root.getAttributes();
		final int count = attMap.getLength();
		for(int i=0;i<count;i++) {
			Node item = attMap.item(i);
			if( att_type==item.getNodeType() ) {
				v.add( item.getNodeName() );
			}
		}
		return v.toArray( new String[v.size()] );
	}

	@Override
	public String getAttribute(String key) {
		// A null or empty key returns the trimmed text of the element and all its descendants;
		// under DOM rules a missing attribute comes back as "".
		if( TextUtils.isEmpty(key) )
			return root.getTextContent().trim();
		else
			return root.getAttribute(key);
	}

	@Override
	public int getChildCount() {
		return cacheChildren();
	}

	@Override
	public boolean isEmpty() {
		// Any attribute makes the element non-empty; otherwise any child node, text or comment
		// included, does too.
		if( root.hasAttributes() )
			return false;
		return !root.hasChildNodes();
	}

	@Override
	public XmlNode getChildAt(int index) {
		cacheChildren();
		int n = childCache.size();
		// An index at or past the element-child count gives null.
		if( n>0 && index<n )
			return new XmlDomContext(childCache.elementAt(index));
		return null;
	}

	@Override
	public XmlNode getChild(String name) {
		// Resolves a path such as "a/b/c" one direct child at a time, matching tag names
		// case-insensitively and taking the first match.
		String[] paths = name.split("/");
		if( paths.length==0 )
			return null;
		Element parent = root,e = null;
		int minForce = paths.length;
		for(int i=0;i<paths.length;i++){
			String x = paths[i];
			// A '$' prefix marks where creation may begin, and minForce ends at the last marked
			// segment. For "a/$b/c", a missing a gives null, while a missing b or c is appended
			// under its parent. Without '$' nothing is created.
			if( x.charAt(0)=='$' ) {
				paths[i] = x.substring(1);
				minForce = i;
			}
		}
		for(int i=0;i<paths.length;i++,parent=e) {
			e = findChild(parent, paths[i]);
			if( e==null && i>=minForce )
				e = createChild(parent,paths[i]);
			if( e==null )
				break;
		}
		if( e!=null )
			return new XmlDomContext(e);
		return null;
	}

	@Override
	public XmlNode findChild(String xPath) {
		// Matches are gathered under the root of a fresh <search> document, so edits to the result
		// leave this tree untouched.
		StringReader s = new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><search></search>");
		XmlDomContext ret = new XmlDomContext(s);
		if( !ret.isValid() )
			return null;
        int nAdded = 0;
		try {
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile(xPath);
	        // Evaluated with root as the context node; only element results are imported, as deep
	        // copies.
	        Object result = expr.evaluate(root, XPathConstants.NODESET);
	        NodeList nodes = (NodeList) result; 
	        int added = 0;
	        for (int i = 0; i < nodes.getLength(); i++) {
				Node ch = nodes.item(i);
				if( Node.ELEMENT_NODE==ch.getNodeType() ) {
					ret.root.appendChild( ret.root.getOwnerDocument().importNode((Element)ch, true) );
					added++;
				}
			}
	        nAdded = added;
		} catch (DOMException e) {
			System.out.println(e.getMessage());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Null when no element matched or evaluation failed; otherwise the children are the
		// matches in result order.
		return ( nAdded==0?null:ret );
	}

	@Override
	public XmlNode appendChild(XmlNode item) {
		if( ! (item instanceof XmlDomContext) )
			return null;
		try {
			XmlDomContext context = (XmlDomContext) item;
			// The item is serialized and reparsed into its own document, then adoptChild appends a
			// deep copy of it; the returned wrapper is that copy, not item.
			Source s = new DOMSource( context.root );
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			ByteArrayOutputStream oput = new ByteArrayOutputStream();
			Result r = new StreamResult(oput);
			transformer.transform(s, r);
			ByteArrayInputStream iput = new ByteArrayInputStream( oput.toByteArray() );
			return adoptChild(new XmlDomContext(iput));
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}

	@Override
	public boolean setAttribute(String key, String value) {
		// A null key replaces all children of the element with one text value; any other key sets
		// an attribute. Both return true.
		if( key==null )
			root.setTextContent(value);
		else
			root.setAttribute(key,value);
		return true;
	}

	@Override
	public XmlNode createChild(String name,boolean bForce) {
		invalidateCache();
		// Without bForce, the first child with that name (case-insensitive) is reused; with bForce
		// a new element is always appended, even beside same-named ones.
		if( !bForce ) {
			Element e = findChild(root,name);
			if(e!=null)
				return new XmlDomContext(e);
		}
		Element child = createChild(root, name);
		return new XmlDomContext(child);
	}

	@Override
	public XmlNode adoptChild(XmlNode x) {
		if( !(x instanceof XmlDomContext) )
			return null;
		invalidateCache();
		// importNode makes a deep copy owned by this document, so x is left unchanged and may come
		// from another document.
		Element e = (Element) root.getOwnerDocument().importNode(((XmlDomContext)x).root, true);
		root.appendChild(e);
		return new XmlDomContext(e);
	}

	@Override
	public boolean removeAttribute(String key) {
		root.removeAttribute(key);
		// The result is false whether or not the attribute existed.
		return false;
	}

	@Override
	public boolean removeChild(String name) {
		try {
			// getChildCount fills childCache, which the loop reads. Only the first child whose tag
			// matches name case-insensitively is removed. An empty element or a missing child
			// prints the exception and yields false.
			if( getChildCount()==0 )
				throw new Exception("XmlDomContext.removeChild : empty element");
			Element e = null;
			int n = childCache.size();
			for(int i=0;i<n;i++){
				Element ei = childCache.elementAt(i);
				if( ei.getTagName().equalsIgnoreCase(name)) {
					e = ei;
					break;
				}
			}
			if( e==null )
				throw new Exception("XmlDomContext.removeChild : cannot find child");
			root.removeChild(e);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		invalidateCache();
		return true;
	}
	
	/**
	 * Scans direct children only, so same-named nested elements are not reached.
	 */
	private Element findChild(Element parent,String tagName) {
		NodeList l = parent.getChildNodes();
		final int count = l.getLength();
		for(int i=0;i<count;i++) {
			Node item = l.item(i);
			final int type = item.getNodeType();
			if( type==Node.ELEMENT_NODE ) {
				Element ei = (Element) item;
				if( tagName.compareToIgnoreCase(ei.getTagName())==0 )
					return ei;
			}
		}
		return null;
	}
	
	private Element createChild(Element parent,String childName) {
		Document doc = parent.getOwnerDocument();
		Element e = doc.createElement(childName);
		parent.appendChild(e);
		// Drops this wrapper's cache even when parent is a deeper element, so the next count
		// rescans root.
		invalidateCache();
		return e;
	}
	

	@Override
	public XmlNode selectNode(String url,boolean postThisNode,boolean parseReply,boolean usePost) throws Exception {
		Source s = null;
		ByteArrayOutputStream postBody = null;
		// Serializes the element before any connection is made; a transform failure here
		// propagates to the caller.
		if( postThisNode ){
			postBody = new ByteArrayOutputStream( 2048 );
			root.normalize();
			s = new DOMSource( root );
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			Result r = new StreamResult(postBody);
			transformer.transform(s, r);
		}
		
		
		// Both values are in milliseconds: ten seconds to connect and ten seconds between reads.
		final int HTTP_CONNECTION_TIMEOUT = 10000;	 
		final int HTTP_SOCKET_TIMEOUT = 10000;

		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout( httpParameters, HTTP_CONNECTION_TIMEOUT );
		HttpConnectionParams.setSoTimeout( httpParameters, HTTP_SOCKET_TIMEOUT );
		
		HttpClient httpclient;
		// For https URLs, each call builds a fresh registry and thread-safe connection manager
		// around the default SSL socket factory with the browser-compatible hostname verifier.
		if (url.startsWith("https://")) {
			SSLSocketFactory sf;
			sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, registry);
			httpclient = new DefaultHttpClient(ccm, httpParameters);
		}
		else{
			httpclient = new DefaultHttpClient(httpParameters);
		}
		HttpResponse myresponse;
		try
		{
		    // Only POST sends the serialized body; a GET ignores it even when postThisNode was
		    // set.
		    if (usePost) {
		    	HttpPost request = new HttpPost(url);
		    	if( postBody != null )
		    		request.setEntity( new ByteArrayEntity(postBody.toByteArray()) );
		    	myresponse = httpclient.execute( request );
		    }
		    else {
		    	HttpGet request = new HttpGet(url);
		    	myresponse = httpclient.execute( request );
		    }
		}
		catch (ClientProtocolException e)
		{
			LogUtils.logDebug("queryServer", ""+e.getMessage());
		    myresponse = null;
		}
		catch (IOException e)
		{
			LogUtils.logDebug("queryServer", ""+e.getMessage());
			myresponse = null;
		}
		catch(Exception e)
		{
			LogUtils.logDebug("queryServer", ""+e.getMessage());
			myresponse = null;
		}
		// Protocol and I/O failures are logged under "queryServer" and become a null result, not
		// an exception. The status code is not examined, so any response body is used.
		if( myresponse==null )
			return null;

		HttpEntity entity = myresponse.getEntity();
		XmlDomContext result = null;
		// With parseReply, the body is parsed as XML. Otherwise the raw body text becomes the
		// text of a new <x> element.
		if( parseReply ) {
			InputStream e = entity.getContent();
			result = new XmlDomContext(e);
		} else {
			ByteArrayOutputStream x = new ByteArrayOutputStream();
			entity.writeTo(x);
			
			StringReader s1 = new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><x></x>");
			result = new XmlDomContext(s1);
			result.setAttribute(null,x.toString());
		}
		// A reply that does not parse as XML leaves result without a root and yields null.
		if( !result.isValid() )
			return null;
		return result;
	}

	public boolean isValid() {
		return null!=root;
	}
	
	public boolean writeTo(OutputStream stream)
	{
		try {
			// The stream is written but not closed; any exception is printed and reported as
			// false.
			root.normalize();
			Source s = new DOMSource( root );
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			Result r = new StreamResult(stream);
			transformer.transform(s, r);
		} catch ( Exception x )
		{
			x.printStackTrace();
			return false;
		}
		return true;
	}
	
	private void printNode(Node n) throws Exception{
		DOMSource s = new DOMSource( n );
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Writes the node's XML to standard output; transform errors propagate.
		Result r = new StreamResult(System.out);
		transformer.transform(s, r);
	}
	
	// Collects the element children of root once; invalidateCache() drops the cache after changes.
	protected int cacheChildren() {
		// Returns the cached count without rescanning. Changes made to the same element through
		// another wrapper stay unseen until this wrapper drops its own cache.
		if( childCache!=null )
			return childCache.size();
		childCache = new Vector<Element>();
		NodeList list = root.getChildNodes();
		final int count = list.getLength();
		for(int i=0;i<count;i++) {
			Node node = list.item(i);
			final short nodeType = node.getNodeType();
			if( Node.ELEMENT_NODE==nodeType )
				childCache.add((Element)node);
		}
		return childCache.size();
	}
	
	protected void invalidateCache()
	{
		childCache = null;
	}
	
	/**
	 * Null means the children have not been collected since the last change made through this
	 * wrapper.
	 */
	protected Vector<Element> childCache = null;
	
	private int fillBundle(Bundle bundle,XmlNode node)
	{
		// Returns how many leaf elements were stored anywhere below node.
		int n = node.getChildCount();
		if( n==0 ) {
			return 0;
		}
		int leafCount = 0;
		for(int i=0;i<n;i++){
			XmlNode child = node.getChildAt(i);
			// A child with no element children becomes a string entry mapping its tag name to its
			// trimmed text. Its attributes are left out, and a later leaf with the same name
			// overwrites the earlier value.
			if( child.getChildCount()==0 ) {
				bundle.putString(child.getName(), child.getAttribute(null));
				leafCount ++;
			} else {
				Bundle base = new Bundle();
				leafCount += fillBundle(base,child);
				String key = child.getName();
				// A nested child whose name is already a key gets its position appended: nested
				// <item> children at positions 0 and 1 become "item" and "item1".
				if( bundle.get(key)!=null )
					key += String.valueOf(i);
				bundle.putParcelable(key,base);
			}
		}
		return leafCount;
	}

	@Override
	public Bundle toBundle() {
		Bundle bn = new Bundle();
		// fillBundle's leaf count is not needed here.
		fillBundle(bn, this);
		return bn;
	}
	
	private InputStream dumpStream(InputStream inputStream,boolean bReturnStream)
	{
		try {
			String dir = Environment.getExternalStorageDirectory().getPath();
			// "hh" is the 12-hour clock, and two dumps in the same second share a file name.
			// yfdebug is not created here, so if it is missing FileOutputStream fails and null is
			// returned.
			dir += "/yfdebug/"+DateFormat.format("yyyyMMdd_hhmmss",new Date())+".txt";
			FileOutputStream out = new FileOutputStream(dir);
			byte[] buffer = new byte[256];
			for(;;) {
				int nread = inputStream.read(buffer, 0, buffer.length);
				if( -1==nread )
					 break;
				out.write(buffer, 0, nread);
			}
			out.flush();
			out.close();
			// The input has been read to its end, so with bReturnStream a new stream over the
			// saved file is returned; otherwise the result is null.
			if( bReturnStream )
				return new FileInputStream(dir);
		} catch ( IOException x )
		{
			x.printStackTrace();
		}
		return null;
	}
	
}
