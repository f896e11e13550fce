package com.galberex.hp.util.xml;

import com.galberex.hp.util.Logger;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XmlParser
{	
	public static HashMap<String,HashMap<String,String>> parseXml(InputStream xmlInputStream,String rootTag)
	{
		try 
		{
			/* get a SAXParser from the factory */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Features must be set before newSAXParser to affect it; a parser lacking them still
			// parses.
			try
			{
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(Exception ignored)
			{
				// the parser may not support these features; parse anyway
			}
			SAXParser sp = spf.newSAXParser();
			/* create a SAXXMLHandler */
			XmlElementHandler handler = new XmlElementHandler(rootTag);
			/* parse the xml input stream */
			sp.parse(xmlInputStream,handler);
			
			// Returns null on any parse failure.
			return handler.getResult();
		} 
		catch(Exception ex)
		{
			Logger.logThrowable("XMLParseHelper",ex);
		}
		return null;
	}	
}
