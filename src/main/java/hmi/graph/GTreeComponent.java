package hmi.graph;

import hmi.xml.XMLFormatting;
import hmi.xml.XMLTokenizer;

import java.awt.Graphics2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/** A component of a graph that is a tree of vertices, with the edges held by the vertices.
 * It has an id, a label, a parent, ordered children, a GUI mode and an XML form.
 */
public abstract class GTreeComponent {

	private String id;
	private String label;
	private GTreeComponent gparent;
	private ArrayList<GTreeComponent> gchildren= new ArrayList<GTreeComponent>();
	private int guiMode; // 16 is edit mode, 0 is run mode

	public GTreeComponent(String id){ this.id= id; }

	public String getId(){ return id; }

	public String getLabel(){ return label; }

	/** Sets the label, interned so that equal labels are the same String. */
	public void setLabel(String newLabel){
		label= (newLabel == null) ? null : newLabel.intern();
	}

	public GTreeComponent getGParent(){ return gparent; }

	public ArrayList<GTreeComponent> getGChildren(){ return gchildren; }

	public int numChildren(){ return gchildren.size(); }

	/** Returns the depth of this component in its tree; the root is 0. */
	public int getGLevel(){
		return (gparent == null) ? 0 : gparent.getGLevel() + 1;
	}

	/** Adds a child, which gets this component as parent and this component's GUI mode. */
	public void addGChild(GTreeComponent child){
		child.gparent= this;
		gchildren.add(child);
		child.setGUIMode(guiMode);
	}

	/** Sets the GUI mode of this component and its whole subtree. */
	public void setGUIMode(int mode){
		guiMode= mode;
		for (GTreeComponent child: gchildren){ child.setGUIMode(mode); }
	}

	public boolean isEditMode(){ return guiMode == 16; }

	public abstract void paint(Graphics2D g2);

	// ================ XML functions ================

	public abstract String getXMLTag();

	/** Reads the start tag with its attributes, the content and the end tag. */
	public void readXML(XMLTokenizer tokenizer) throws IOException {
		decodeAttributes(tokenizer.takeSTag(), tokenizer);
		decodeContent(tokenizer);
		tokenizer.takeETag();
	}

	public void decodeAttributes(HashMap<String,String> attrMap, XMLTokenizer tokenizer){
		id= attrMap.get("id");
		setLabel(attrMap.get("label"));
	}

	/** Skips any children; subclasses that have children read them. */
	public void decodeContent(XMLTokenizer tokenizer) throws IOException {
		while (tokenizer.atSTag()){ tokenizer.skipTag(); }
	}

	/** Appends this component as an XML element. */
	public StringBuilder appendXML(StringBuilder buf, XMLFormatting fmt){
		buf.append(fmt.getIndent()).append('<').append(getXMLTag());
		appendAttributes(buf).append(">\n");
		appendContent(buf, fmt);
		return buf.append(fmt.getIndent()).append("</").append(getXMLTag()).append(">\n");
	}

	public StringBuilder appendAttributes(StringBuilder buf){
		appendAttribute(buf, "id", id);
		return appendAttribute(buf, "label", label);
	}

	/** Appends an attribute, escaped; a null value is left out. */
	protected static StringBuilder appendAttribute(StringBuilder buf, String name, Object value){
		if (value == null) return buf;
		String text= String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
		return buf.append(' ').append(name).append("=\"").append(text).append('"');
	}

	/** Appends the children in order, one level further indented. */
	public StringBuilder appendContent(StringBuilder buf, XMLFormatting fmt){
		for (GTreeComponent child: gchildren){ child.appendXML(buf, fmt.indented()); }
		return buf;
	}

}
