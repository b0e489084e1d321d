package hmi.hsm;

/** The history pseudo-state of a state: a circle that shows its label "H".
 */
public class HHistoryState extends HState {

	public HHistoryState(){ this(""); }

	public HHistoryState(String id){
		super(id);
		setShape(4);
		setSize(24, 24);
	}

	public static String xmlTag(){ return "hhistorystate"; }

	public String getXMLTag(){ return xmlTag(); }

}
