/*
 * Receives messages on the thread that owns this handler and routes their Bundle data to the Crop
 * activity: finished OCR text with a low-confidence flag, a licence flag saved to private
 * preferences, and an XML service response that is parsed into text. Each key is checked on its
 * own, so one message can carry several keys, handled in the order OCR_FINISHED, LICENSED,
 * REMAINING_RUN_COUNT, RESPONSE. Every path that yields text ends in Crop.OCRFinished, including
 * parse failures, which pass a fixed error message instead.
 */
package com.zenderel.android.copyscreentext;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.zenderel.android.copyscreentext.activities.Crop;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CropHandler extends Handler {
	private final Crop mCrop;
	public static final String	OCR_FINISHED = "OCR_FINISHED";
	public static final String	OCR_TEXT_ELEM = "ocrText";
	public static final String	STRING_ELEM = "string";
	public static final String	OCR_LOW_CONFIDENCE = "OCR_LOW_CONFIDENCE";
	public static final String	LICENSED = "LICENSED";
	public static final String	REMAINING_RUN_COUNT = "REMAINING_RUN_COUNT";
	
	public CropHandler( Crop crop ) {
		this.mCrop = crop;
	}
	
	@Override
	public void handleMessage( Message msg ) {
		if( msg.getData().containsKey( OCR_FINISHED ) ) {
			boolean lowConf = false;
			// Low confidence defaults to false when the sender leaves the flag out.
			if( msg.getData().containsKey( OCR_LOW_CONFIDENCE ) ) {
				lowConf = msg.getData().getBoolean( OCR_LOW_CONFIDENCE );
			}
			mCrop.OCRFinished( msg.getData().getString( OCR_FINISHED ), lowConf );
		}
		
		if( msg.getData().containsKey( LICENSED ) ) {
			SharedPreferences prefs = mCrop.getSharedPreferences( "copy_screen_text_preferences", Activity.MODE_PRIVATE );
			SharedPreferences.Editor editor = prefs.edit();			
			// Stored inverted, so a LICENSED value of true writes license_expired as false; commit
			// writes to storage before returning.
			editor.putBoolean( "license_expired", !(msg.getData().getBoolean( LICENSED )) );
			editor.commit();
		}
		
		if( msg.getData().containsKey( REMAINING_RUN_COUNT ) ) {
			// The remaining run count is currently ignored.
		}
		
		if( msg.getData().containsKey( "RESPONSE" ) ) {
			String xmlResponse = msg.getData().getString( "RESPONSE" );
			parseXMLResult( xmlResponse );
		}		
	}
	
	/**
	 * Joins the text children of every string element found under any ocrText element, in document
	 * order and with no separator: string elements holding "Hel" and "lo" give "Hello". A response
	 * with no ocrText elements still reports an empty string.
	 */
	private void parseXMLResult( String xmlResult ) {
		System.out.println( xmlResult );
		try {
			String ocr = "";
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPEs so the service response cannot pull in external entities
			try {
				dbf.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			} catch ( ParserConfigurationException ignored ) {
			}
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader( xmlResult ));
			Document doc = db.parse( is ); 
			
			Element root = doc.getDocumentElement();
			
			NodeList nl = root.getElementsByTagName( OCR_TEXT_ELEM );
			
			if( nl != null && nl.getLength() > 0 ) {
				for( int i=0; i < nl.getLength(); i++ ) {
					Element ocrTextElement = (Element) nl.item( i );
					// getElementsByTagName searches all descendants, not only direct children, so
					// nested string elements are collected too.
					NodeList children = ocrTextElement.getElementsByTagName( STRING_ELEM );
					if( children != null && children.getLength() > 0 ) {
						for( int j=0; j < children.getLength(); j++ ) {
							Node child = children.item( j );
							NodeList textNodes = child.getChildNodes();
							if( textNodes != null && textNodes.getLength() > 0 ) {
								for( int k=0; k < textNodes.getLength(); k++ ) {
									ocr += textNodes.item( k ).getNodeValue();
								}
								
							}
						}
					}					
				}
			}
			
			mCrop.OCRFinished( ocr, false );
			
		} catch ( Exception e ) {
			e.printStackTrace();
			// Any failure during parsing reports this message through the same callback, so Crop
			// still receives a result.
			mCrop.OCRFinished( "There was an error connecting with the OCR service.", false );
		}
	}
}
