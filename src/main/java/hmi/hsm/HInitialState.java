package hmi.hsm;

/** The initial pseudo-state of a state: a small filled circle without its label.
 * A transition from it makes its target the initial sub-state of its parent.
 */
public class HInitialState extends HState {

	public HInitialState(){ this(""); }

	public HInitialState(String id){
		super(id);
		setShape(4);
		setSize(14, 14);
		setDrawType(2);
	}

	public boolean showLabel(){ return false; }

	public static String xmlTag(){ return "hinitialstate"; }

	public String getXMLTag(){ return xmlTag(); }

}
