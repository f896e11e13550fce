/*
 * SAX handler that groups element text under each occurrence of a root tag and indexes the groups
 * by attribute value. Opening the root starts a new inner map, nested text is stored under its
 * element name, and attribute values point to the open map. For example, rootTag "zone" with <zone
 * id="a"><name>X</name></zone> gives {a={name=X}}.
 */
package com.galberex.hp.util.xml;

import com.galberex.hp.util.AppUtils;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlElementHandler extends DefaultHandler 
{		
	private HashMap<String,String> currentMap = null;
	private HashMap<String,HashMap<String,String>> resultMap = null;
	String currentElement = null;
	String currentText = null;
	String rootTag = null;
	
	public XmlElementHandler(String rootTag) 
	{
		this.rootTag = rootTag;
	}
	
	public HashMap<String,HashMap<String,String>> getResult()
	{
		return resultMap;
	}
	
	@Override
	public void startDocument() 
	{
		// The result map is created only when parsing starts, so getResult returns null before
		// then.
		resultMap = new HashMap<String,HashMap<String,String>>();
		
	}

	@Override
	public void startElement(String uri,String localName,String qName,Attributes attributes)
	{
		if(qName.equals(rootTag))
		{
			currentMap = new HashMap<String,String>();
		}
		if(attributes != null && resultMap != null)
		{
			for(int i = 0;i < attributes.getLength();i++)
			{
				// Attributes seen while no root group is open are mapped to null.
				resultMap.put(attributes.getValue(i),currentMap);
			}
		}
		currentElement = qName;
	}

	@Override
	public void characters(char[] ch,int start,int length)
	{
		// currentElement is cleared after the first text chunk, so text split over several
		// characters calls keeps only its first part.
		if(currentElement != null && currentMap != null)
		{
			currentText = new String(ch,start,length);
			// Three exact text values are replaced with fixed longer strings, and for two of them
			// the choice depends on AppUtils.isTaiwanLocale.
			if(currentText != null && currentText.equals("中部非洲标"))
			{
				currentText="中部非洲标准时间(哈拉雷)";
			}
			else if(currentText != null && currentText.equals("香") && !AppUtils.isTaiwanLocale())
			{
				currentText="香港时间(香港)";
			}
			else if(currentText != null && currentText.equals("香") && AppUtils.isTaiwanLocale())
			{
				currentText="香港時間(香港)";
			}
			if(currentText != null && !currentText.trim().equals("") && !currentText.trim().equals("\n")){
				currentMap.put(currentElement, currentText);
			}

			currentElement = null;
			currentText = null;
		}
	}

	@Override
	public void endElement(String uri,String localName,String qName)
	{
		if(qName.equals(rootTag))
		{
			currentMap = null;
		}
	}

	@Override
	public void endDocument() throws SAXException 
	{
		super.endDocument();
	}			
}
