/*
 * Reads an update description from XML into one SoftwareInfo using SAX events. Text is gathered
 * only between the start and end of an Item element. When a recognised child element closes inside
 * an Item, its trimmed text goes to the matching setter and the buffer is reset. The recognised
 * children are lastver, URL, infoen, infozh, updescen, updesczh and ismustup. Parse first, then
 * call GetSoftwareInfo; if there are several Item elements, later values overwrite earlier ones.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SoftwareInfoSAXHandler extends DefaultHandler {
	
	private SoftwareInfo m_SoftwareInfo = null;
    private boolean m_bAddUpdateFlag = false;
    
    /**
     * Collects text across several characters() calls, since SAX may split one text node into
     * pieces.
     */
    private StringBuffer m_strBufData = new StringBuffer();
	
	@Override
    public void characters(char[] ch, int start, int length)throws SAXException {
        if(m_bAddUpdateFlag)
        {
        	m_strBufData.append(ch, start, length);
        }
    }
	
	@Override
    public void startDocument() throws SAXException 
    {
    	// Creates a new SoftwareInfo for each document, so reusing the handler carries no values
    	// over.
    	m_SoftwareInfo = new SoftwareInfo();
    }

    @Override
    public void endDocument() throws SAXException {
    	super.endDocument();
    }
  
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
    {
        // Matching uses localName, which SAX fills in only when the parser is namespace aware;
        // qName is not consulted.
        if(localName.equals("Item"))
        {
        	m_bAddUpdateFlag = true;
        }
    }
    
  
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException 
    {
    	if(localName.equals("Item"))
        {
    		m_bAddUpdateFlag = false;
        }
        else if(localName.equals("lastver"))//版本号lastver
        {
        	if(m_bAddUpdateFlag)
        	{
        		// Whitespace between tags inside Item is buffered too: a newline and indent before
        		// <lastver>1.2</lastver> give "\n  1.2", which trim turns into "1.2".
        		m_SoftwareInfo.SetVersion(m_strBufData.toString().trim());
        		m_strBufData.setLength(0);
        	}
        }
        else if(localName.equals("URL"))//升级包的下载用地址
        {
        	if(m_bAddUpdateFlag)
        	{
        		m_SoftwareInfo.SetUrl(m_strBufData.toString().trim());
        		m_strBufData.setLength(0);
        	}
        }
        else if(localName.equals("infoen"))//信息英语
        {
        	if(m_bAddUpdateFlag)
        	{
        		m_SoftwareInfo.SetInfoEn(m_strBufData.toString().trim());
        		m_strBufData.setLength(0);
        	}
        }
        else if(localName.equals("infozh"))//信息中文
        {
        	if(m_bAddUpdateFlag)
        	{
        		m_SoftwareInfo.SetInfoZh(m_strBufData.toString().trim());
        		m_strBufData.setLength(0);
        	}
        }
        else if(localName.equals("updescen"))//升级描述里面英文简述
        {
        	if(m_bAddUpdateFlag)
        	{
        		m_SoftwareInfo.SetDescEn(m_strBufData.toString().trim());
        		m_strBufData.setLength(0);
        	}
        }
        else if(localName.equals("updesczh"))//升级描述里面中文简述
        {
        	if(m_bAddUpdateFlag)
        	{
        		m_SoftwareInfo.SetDescZh(m_strBufData.toString().trim());
        		m_strBufData.setLength(0);
        	}
        }
        else if(localName.equals("ismustup"))//是否强制升级
        {
        	if(m_bAddUpdateFlag)
        	{
        		// Stored as the trimmed string; what it means is left to SoftwareInfo.
        		m_SoftwareInfo.SetMustUpdate(m_strBufData.toString().trim());
        		m_strBufData.setLength(0);
        	} 
        }
    }
    
    /**
     * Returns null if called before parsing starts, because the object is created in
     * startDocument.
     */
    public SoftwareInfo GetSoftwareInfo()
    {
    	return m_SoftwareInfo;
    }
 
}
