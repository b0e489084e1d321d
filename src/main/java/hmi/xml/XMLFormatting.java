package hmi.xml;

/** The indentation of an XML element; each level of content is indented one step further.
 */
public class XMLFormatting {

	private String indent;

	public XMLFormatting(){ this(""); }

	private XMLFormatting(String indent){ this.indent= indent; }

	public String getIndent(){ return indent; }

	/** Returns the formatting for the content of an element with this formatting. */
	public XMLFormatting indented(){ return new XMLFormatting(indent + "   "); }

}
