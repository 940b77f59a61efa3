/*
 * Builds a SOAP request asking an OCR web service to recognize one image file, and keeps it as one
 * XML string. The constructor does all the work. It builds a DOM envelope holding the user name,
 * the licence key, the file's base name, the file's Base64-encoded bytes and fixed OCR settings.
 * It then serializes that tree by hand through traverseNodes into mXMLString. Callers only
 * construct the object and read getXMLString; if any step inside the try throws, the exception is
 * printed and the string stays null.
 */
package com.zenderel.android.copyscreentext;

import com.zenderel.network.Base64Coder;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetworkedOCRXML {
	
	String mUsername;
	String mKey;
	String mLanguage;
	String mBitmapFile;
	String mXMLString;
	
	public NetworkedOCRXML(String username, String key, String language, String bitmapFile) {
		this.mUsername = username;
		this.mKey = key;
		// The language is upper-cased before it goes into ocrLanguages; a null language throws
		// here, outside the try, so construction itself fails.
		this.mLanguage = language.toUpperCase();
		this.mBitmapFile = bitmapFile;

		try {
		    DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		    DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
		    Document doc = docBuilder.newDocument();

		    // Prefixes are part of the element names and namespaces are plain attributes, because
		    // traverseNodes writes getNodeName and each attribute exactly as stored.
		    Element root = doc.createElement("soap:Envelope");
		    root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		    root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		    root.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
		    doc.appendChild(root);

		    Element soapBody = doc.createElement("soap:Body");
		    root.appendChild(soapBody);
		    
		    Element OCRWebServiceRecognize = doc.createElement("OCRWebServiceRecognize");
		    OCRWebServiceRecognize.setAttribute("xmlns", "http://stockservice.contoso.com/wse/samples/2005/10");
		    soapBody.appendChild(OCRWebServiceRecognize);
		    
		    Element user_name = doc.createElement("user_name");
		    OCRWebServiceRecognize.appendChild(user_name);
		    user_name.appendChild(doc.createTextNode(this.mUsername));

		    Element license_code = doc.createElement("license_code");
		    OCRWebServiceRecognize.appendChild(license_code);
		    license_code.appendChild(doc.createTextNode(this.mKey));

		    Element OCRWSInputImage = doc.createElement("OCRWSInputImage");
		    OCRWebServiceRecognize.appendChild(OCRWSInputImage);
		    
		    Element fileName = doc.createElement("fileName");
		    OCRWSInputImage.appendChild(fileName);
		    // Only the part after the last slash is sent: "/sdcard/shot.png" gives "shot.png", and
		    // a path with no slash is kept whole because lastIndexOf returns -1 and substring(0)
		    // is the full string.
		    fileName.appendChild(doc.createTextNode(this.mBitmapFile.substring(this.mBitmapFile.lastIndexOf("/")+1)));
		    
		    long length = new File(this.mBitmapFile).length();
		    
	        FileInputStream fis=new FileInputStream(this.mBitmapFile);
            // The buffer is sized from File.length cast to int, and the loop keeps reading until
            // the buffer is full or read returns -1, since one read call may return fewer bytes
            // than asked.
            byte bytes[] = new byte[(int)length];
            int offset = 0;
            int numRead = 0;
            try {
                while (offset < bytes.length
                       && (numRead=fis.read(bytes, offset, bytes.length-offset)) >= 0) {
                    offset += numRead;
                }
            } finally {
                // Closing in finally releases the stream even when a read throws.
                fis.close();
            }
            
		    Element fileData = doc.createElement("fileData");
	    	OCRWSInputImage.appendChild(fileData);
	    	// The whole image is sent inline as Base64 text, so the request grows to about four
	    	// thirds of the file size; a 3000-byte file becomes 4000 characters.
	    	fileData.appendChild(doc.createTextNode(new String(Base64Coder.encode(bytes))));
		    
		    Element OCRWSSetting = doc.createElement("OCRWSSetting");
		    OCRWebServiceRecognize.appendChild(OCRWSSetting);

	    	Element ocrLanguages = doc.createElement("ocrLanguages");
	    	OCRWSSetting.appendChild(ocrLanguages);
	    	ocrLanguages.appendChild(doc.createTextNode(this.mLanguage));
	    
	    	Element getOCRText = doc.createElement("getOCRText");
	    	OCRWSSetting.appendChild(getOCRText);
	    	// Only recognized text is requested; output documents, multi-page handling and
	    	// per-word data are switched off below.
	    	getOCRText.appendChild(doc.createTextNode("true"));

	    	Element createOutputDocument = doc.createElement("createOutputDocument");
	    	OCRWSSetting.appendChild(createOutputDocument);
	    	createOutputDocument.appendChild(doc.createTextNode("false"));

	    	Element multiPageDoc = doc.createElement("multiPageDoc");
	    	OCRWSSetting.appendChild(multiPageDoc);
	    	multiPageDoc.appendChild(doc.createTextNode("false"));

	    	Element ocrWords = doc.createElement("ocrWords");
	    	OCRWSSetting.appendChild(ocrWords);
	    	ocrWords.appendChild(doc.createTextNode("false"));

	    	// This reset is needed because traverseNodes only ever appends to the field.
	    	mXMLString = "";
			traverseNodes(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getXMLString() {
		return mXMLString;
	}

	// Escapes markup characters so text and attribute values cannot alter the XML structure
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first so that the ampersands of entities added afterwards are
		// not escaped again; "a<b" becomes "a&lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

    /**
     * Depth-first walk that appends each child of node to mXMLString. Text nodes are escaped and
     * written as they are; any other node becomes an opening tag with its escaped attributes, then
     * its children, then a matching closing tag, so an element a with attribute x="1" and text t
     * becomes <a x="1">t</a>. No XML declaration is written.
     */
    private void traverseNodes(Node node){

        NodeList nodes = node.getChildNodes();
        if(nodes != null){

            for(int i = 0; i < nodes.getLength(); i++){

                Node currNode = nodes.item(i);
                if (currNode.getNodeType() == Node.TEXT_NODE) {
                	mXMLString += escapeXml(currNode.getNodeValue());
                	// A text node has no children, so this call appends nothing.
                	traverseNodes(currNode);
                }
                else
                {
	                mXMLString += "<" + currNode.getNodeName();
	
		        	NamedNodeMap attrs = currNode.getAttributes();
	                if (attrs != null) {
	                    for(int j = 0; j < attrs.getLength(); j++){
	                    	mXMLString += " " + attrs.item(j).getNodeName() + "=\"" + escapeXml(attrs.item(j).getNodeValue()) + "\"";
	                    }
	                }
	                mXMLString += ">";
	                
	            	traverseNodes(currNode);
	            	mXMLString += "</" + currNode.getNodeName() + ">";
                }
            }
        }
    }
}
