package hmi.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Reads XML elements one tag at a time, over the JDK's StAX reader.
 * Parse errors come out as IOExceptions.
 */
public class XMLTokenizer {

	private XMLStreamReader reader;

	public XMLTokenizer(Reader in) throws IOException {
		try {
			reader= XMLInputFactory.newInstance().createXMLStreamReader(in);
		} catch (XMLStreamException e) { throw new IOException(e); }
	}

	/** Skips white space and comments; returns true if the reader is at a start tag. */
	public boolean atSTag() throws IOException {
		while (reader.isWhiteSpace() || reader.getEventType() == XMLStreamConstants.COMMENT
				|| reader.getEventType() == XMLStreamConstants.START_DOCUMENT){
			next();
		}
		return reader.isStartElement();
	}

	/** Returns the name of the start tag the reader is at. */
	public String getTagName(){
		return reader.getLocalName();
	}

	/** Takes the start tag the reader is at and returns its attributes. */
	public HashMap<String,String> takeSTag() throws IOException {
		if (!atSTag()) throw new IOException(getErrorMessage("start tag expected"));
		HashMap<String,String> attributes= new HashMap<String,String>();
		for (int i= 0; i < reader.getAttributeCount(); i++){
			attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		}
		next();
		return attributes;
	}

	/** Takes the end tag that closes the current element. */
	public void takeETag() throws IOException {
		atSTag();
		if (!reader.isEndElement()) throw new IOException(getErrorMessage("end tag expected"));
		next();
	}

	/** Skips the element at the reader, with all it holds. */
	public void skipTag() throws IOException {
		int depth= 0;
		do {
			if (reader.isStartElement()) depth++;
			if (reader.isEndElement()) depth--;
			next();
		} while (depth > 0);
	}

	/** Returns the message with the line number of the reader's position. */
	public String getErrorMessage(String message){
		return message + " (line " + reader.getLocation().getLineNumber() + ")";
	}

	private void next() throws IOException {
		try {
			reader.next();
		} catch (XMLStreamException e) { throw new IOException(e.getMessage(), e); }
	}

}
