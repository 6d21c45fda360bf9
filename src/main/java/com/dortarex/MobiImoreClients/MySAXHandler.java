/*
 * Builds a list of MainXMLItem records, each with a sublist of SubXMLItem entries, from SAX parse
 * events. startElement creates the current record or entry and raises a flag; characters buffers
 * text only while a flag is up; endElement copies the trimmed buffer into the matching setter and
 * clears it, while closing container tags attach the finished object to its parent. The current
 * objects, buffer and flags are shared across callbacks, so nesting order matters. Read
 * GetUpdateDataList after parsing, since the list only exists once startDocument has run.
 */
package com.dortarex.MobiImoreClients;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MySAXHandler extends DefaultHandler {
	/**
	 * True from a MainXML start tag to its end tag; it gates both text buffering and the MainXML
	 * field setters.
	 */
	private boolean m_bAddUpdateFlag = false;
	private MainXMLItem m_DataItem;
	private ArrayList<MainXMLItem> m_listUpdateData;
	/**
	 * Text is cleared only when a leaf field is stored, so whitespace between tags also lands here
	 * and is removed by trim.
	 */
	private StringBuffer m_strBufData = new StringBuffer ();
	private boolean m_bAddGlobalFlag = false;
	/**
	 * Gates the Item leaf setters and ensures each Item is added to the sublist only once.
	 */
	private boolean m_bAddGlobalItemFlag = false;
	private SubXMLItem m_GlobalItem;
	private ArrayList<SubXMLItem> m_listGlobal;

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one text node in several calls, so text is appended rather than
		// replaced.
		if (m_bAddUpdateFlag || m_bAddGlobalFlag)
			m_strBufData.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		// A fresh list per parse means reusing the handler never mixes results from two documents.
		m_listUpdateData = new ArrayList<MainXMLItem>();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equals("MainXML")) {
			m_DataItem = new MainXMLItem();
			m_bAddUpdateFlag = true;
		}
		
		if (localName.equals("Resource")) {
			// Each Resource starts a new sublist that is handed to the enclosing MainXMLItem at
			// its end tag.
			m_listGlobal = new ArrayList<SubXMLItem>();
			m_bAddGlobalFlag = true;
		}
		if (localName.equals("Item")) {
			m_GlobalItem = new SubXMLItem();
			m_bAddGlobalItemFlag = true;
		}
		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("MainXML")) {
			m_bAddUpdateFlag = false;
			// Items are added in document order when their closing tag is reached.
			m_listUpdateData.add(m_DataItem);
		}
		else if (localName.equals("Version")){
			if (m_bAddUpdateFlag){
				// For example, "\n  1.2 \n" becomes "1.2"; resetting the length prepares the
				// buffer for the next field.
				m_DataItem.setVersion(m_strBufData.toString().trim());
				m_strBufData.setLength(0);
			}
		}
		else if (localName.equals("Project")){
			if (m_bAddUpdateFlag){
				m_DataItem.setProject(m_strBufData.toString().trim());
				m_strBufData.setLength(0);
			}
		}
		else if (localName.equals("ProId")){
			if (m_bAddUpdateFlag){
				m_DataItem.setProId(m_strBufData.toString().trim());
				m_strBufData.setLength(0);
			}
		}
		else if (localName.equals("ObjectName")){
			if (m_bAddUpdateFlag){
				m_DataItem.setObjectName(m_strBufData.toString().trim());
				m_strBufData.setLength(0);
			}
		}
		else if (localName.equals("ObjectId")){
			if (m_bAddUpdateFlag){
				m_DataItem.setObjectId(m_strBufData.toString().trim());
				m_strBufData.setLength(0);
			}
		}
		
		else if (localName.equals("Resource")) {
			m_bAddGlobalFlag = false;
			// Relies on m_DataItem having been created by an enclosing MainXML start tag.
			m_DataItem.setSublist(m_listGlobal);
		} 
		else if (localName.equals("Item")) {
			if (m_bAddGlobalItemFlag) {
				m_bAddGlobalItemFlag = false;
				m_listGlobal.add(m_GlobalItem);
			}
		}
		else if (localName.equals("DataId")) {
			if (m_bAddGlobalItemFlag) {
				// Leaf values are stored only inside an open Item; otherwise the buffered text
				// stays for the next leaf.
				m_GlobalItem.setDataId(m_strBufData.toString().trim());
				m_strBufData.setLength(0);
			}
		}
		else if (localName.equals("DataTitle")) {
			if (m_bAddGlobalItemFlag) {
			m_GlobalItem.setDataTitle(m_strBufData.toString().trim());
			m_strBufData.setLength(0);
			}
		}
		else if (localName.equals("Unit")) {
			if (m_bAddGlobalItemFlag){
			m_GlobalItem.setUnit(m_strBufData.toString().trim());
			m_strBufData.setLength(0);
			}
		}

	}

	public ArrayList<MainXMLItem> GetUpdateDataList() {
		// Null if no document has been parsed yet.
		return m_listUpdateData;
	}
}
