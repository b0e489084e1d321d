package hmi.hsm;

import hmi.graph.GEdge;
import hmi.graph.GVertex;
import hmi.xml.XMLTokenizer;

import java.io.IOException;

/**
A transition in an HSM.
*/
public class HTransition extends GEdge {
	
	// ================================================================

	private static final String XMLTAG = "htransition";
		
	public HTransition() { this(""); }
	public HTransition(String id) { this(id,id); }

	public HTransition( String id, String label ) { super( id, label ); }
	
	public HTransition (GVertex gparent, XMLTokenizer tokenizer ) throws IOException  {
		// Attached to its parent first so readXML can resolve source and target among the parent's
		// vertices; the shape is recalculated only once both are known.
		this();
		gparent.addGChild( this ); // target and source vertex not yet known
        readXML(tokenizer); // should add the existing target and source vertices
        recalculateShape();
 	}

	/** Sets the target state of this HTransition. If the current source state is an initial state, then the target state becomes the initial state of its parent state.
	* @param newTarget
	* @return True if succeeded in making newTarget the target of this transition.
	*/
	public boolean setTarget(GVertex newTarget){
		HState currentTarget= (HState)getTarget();
		if (currentTarget == newTarget) return true;
		
		// Checked before the target changes; a transition leaving an initial pseudo-state decides
		// its parent's initial substate.
		boolean isInitialStateTransition= (getSource() != null && (getSource() instanceof HInitialState));
		if (currentTarget != null && newTarget instanceof HState){
			// The old target loses its initial flag whenever the target changes.
			currentTarget.setIsInitialState(false); // get rid of initialState property
		}
		// Only HState targets are accepted; anything else is refused and returns false.
		if (newTarget instanceof HState){
			super.setTarget(newTarget);
			if (isInitialStateTransition){
				((HState)newTarget).setIsInitialState(true);
			}
			return true;
		}
		else return false;
	}
	
	public HState getSourceHState(){ return (HState)getSource(); }
	public HState getTargetHState(){ return (HState)getTarget(); }
		
	public boolean fire(){
		// The transition runs from the owning state's active substate to the target.
		return HState.transition( (HState)getParentGVertex(), (HState)getTarget()  );
	}
	
    // ================ XML functions ================
	 
	public static String xmlTag(){ return XMLTAG; }
	 
	public String getXMLTag(){ return xmlTag(); }
		
}
