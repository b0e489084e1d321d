package hmi.hsm;

import hmi.graph.GEdge;
import hmi.graph.GTreeComponent;
import hmi.graph.GVertex;
import hmi.util.Console;
import hmi.xml.XMLFormatting;
import hmi.xml.XMLTokenizer;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/** A hierarchical state in a hierarchical state machine.
 * <p>Hierarchical states assume that there is always at most one concurrently active substate. So the Harel model of concurrent active states in orthogonal parallel regions is not allowed here.
 */
public class HState extends GVertex implements HTransitionSystem {

	// ========================================================================

	private HState currentState= null; // this only applies if this state has children, and the state itself is active
	/**
	 * Every setCurrentSubState call, including one with null, moves the replaced substate here, so
	 * this holds the last value replaced, not necessarily the last active one.
	 */
	private HState historyState= null; // the state that was previous to the current state	
	
	/**
	 * Returns the previous initial substate; null clears it.
	 */
	public HState setInitialState(HState newInitialState){
		HState result= initialState;
		initialState= newInitialState;
		return result;
	}
	
	public HState getInitialState(){
		return initialState;
	}

	// ================ command mode popup menu =========================================
	private static JPopupMenu hstatePopup; // popup menu in command mode that has "create vertex", etc.
	/**
	 * The menu is static and shared by all states, so each right-click records its state and
	 * position for the menu actions to use.
	 */
	private static HState popupState= null; // needed since static
	private static int popupX=0, popupY=0;

	public void showRMBPopupDialog(GVertex hs, int x, int y){
		popupState= (HState)hs;
		popupX= x;
		popupY= y;
		if (hs.getGPanel() == null){
			Console.println("HState  showRMBPopupDialog: for HState " + hs.getId() + "   null GPanel");
		}
		else {
			hs.getGPanel().showPopup(hstatePopup, x, y);
		}
	}

	/**
	 * createPMenu is an instance method, so a throwaway HState is built only to run it once from
	 * the static initializer.
	 */
	private static void createHStatePopupMenu(){
		new HState().createPMenu();
	}
		
	private void createPMenu() {
		hstatePopup= new JPopupMenu();
		
		Action createSimpleState= new SwingAction("State", "hmi/hsm/icons/bul1.gif", "Create Simple State" ) {
			public void actionPerformed(ActionEvent e) {
				popupState.addSimpleVertex(popupX,popupY);
			}
		};
		hstatePopup.add(new JMenuItem(createSimpleState));
        	        
		Action createCompositeState= new SwingAction("Composite State", "hmi/hsm/icons/square.gif", "Create Composite State" ) {
			public void actionPerformed(ActionEvent e) {
				popupState.addCompositeVertex(popupX,popupY);
			}
		};
		hstatePopup.add(new JMenuItem(createCompositeState));
        	        
		Action createInitialState= new SwingAction("Initial State", "hmi/hsm/icons/smallbullet.gif", "Create Initial State" ) {
			public void actionPerformed(ActionEvent e) {
				popupState.addInitialStateVertex(popupX,popupY);
			}
		};
		hstatePopup.add(new JMenuItem(createInitialState));
        	        
		Action createHistoryState= new SwingAction("History State", "hmi/hsm/icons/bul5.gif", "Create History State" ) {
			public void actionPerformed(ActionEvent e) {
				popupState.addHistoryStateVertex(popupX,popupY);
			}
		};
		hstatePopup.add(new JMenuItem(createHistoryState));
        	 
        Action switchShape= new SwingAction("Switch Shape", "hmi/hsm/icons/ruit2.gif", "Switch Shape" ) {
			public void actionPerformed(ActionEvent e) {
				popupState.switchVertexShape();
			}
		};
		hstatePopup.add(new JMenuItem(switchShape));
		
		Action setLabelAct= new SwingAction("Label", "hmi/hsm/icons/Draw.gif", "Set Label" ) {
			public void actionPerformed(ActionEvent e) {
				popupState.requestLabel();
			}
		};
		hstatePopup.add(new JMenuItem(setLabelAct));
	}
    
    /** Creates a new non-composite simple sub-state of the current state.
     * @param px
     * @param py
     * @return A new non-composite simple sub-state of the current state.
     */
    public HState addSimpleVertex(int px, int py){
		// Ids are the parent id plus the child count, counted on past any id still in use; for
		// example, parent "S1" with two children gives "S1-2".
		int n= numChildren();
		while (getSubHState(getId() + "-" + n) != null){ n++; }
		String childId= getId() + "-" + n;
		HState child= new HState( childId );
		child.setLabel( childId );
       	child.setGUIMode(16);
		addGVertex( child, px, py ); 
		return child;
	}
	
    /** Creates a new composite simple sub-state of the current state.
     * @param px
     * @param py
     * @return A new composite sub-state of the current state.
     */
    public HState addCompositeVertex(int px, int py){
    	HState child= addSimpleVertex(px,py);
    	// Composite states differ from simple ones only in shape 2 and a larger size of 300 by
    	// 250.
    	child.setShape(2);
		child.setSize(300,250);
		return child;
	}
    
    /** Creates a new initial sub-state of the current state.
     * @param px
     * @param py
     * @return A new initial sub-state of the current state.
     */
    public HState addInitialStateVertex(int px, int py){
		// Every initial child of a state gets the same id, parent id plus "-Init".
		String childId= getId() + "-Init";
		HInitialState child= new HInitialState( childId );
		child.setLabel( childId );
       	child.setGUIMode(16);
		addGVertex( child, px, py ); 
		return child;
	}
    
    /** Creates a new history sub-state of the current state.
     * @param px
     * @param py
     * @return A new history sub-state of the current state.
     */
    public HState addHistoryStateVertex(int px, int py){
		String childId= getId() + "-H";
		HHistoryState child= new HHistoryState( childId );
		child.setLabel( "H" );
       	child.setGUIMode(16);
		addGVertex( child, px, py ); 
		return child;
	}
    
    
	/**
	 * Cycles shape 1 to 3 to 2 to 1; any other shape is left as is but still resized and
	 * repainted.
	 */
	public void switchVertexShape(){
		int curShape= getShape();
		// cycles through the three shapes
		switch(curShape){
			case 1: setShape(3); break;
			case 2: setShape(1); break;
			case 3: setShape(2); break;				
		}
		vertexResized();
		getGPanel().repaint();	
	}
	 
	 public void requestLabel(){
		String newLabel= 
			(String)JOptionPane.showInputDialog(null,"Enter HState label:","New Label",JOptionPane.QUESTION_MESSAGE,null,null,"StateName");
		// Cancel returns null and keeps the old label; the panel is repainted either way.
		if (newLabel != null) setLabel(newLabel);
				
		getGPanel().repaint();
	}

	// ================================================================
	// ================================================================

	private boolean isCurrentState= false; // true if this is the currently active substate
	private boolean isInitialState= false; // true if this is the initial substate of an active composite state
	private boolean isFinalState= false; // true if this is the final substate of an active composite state
	private boolean isHistoryState= false; // true if this is the history substate of an active composite state
	private HState initialState= null; // the substate that is the initial state of this state

	public boolean isCurrentState(){ return isCurrentState; }
	public boolean isInitialState(){ return isInitialState; }
	public boolean isFinalState(){ return isFinalState; }
	public boolean isHistoryState(){ return isHistoryState; }
	
	/**
	 * The selection state mirrors the active flag.
	 */
	public void setIsCurrentState(boolean isCurrent){ 
		isCurrentState= isCurrent;
		setSelected(isCurrent);
	}
	
	public void setIsInitialState(boolean isInitial){
		isInitialState= isInitial;
		// Keeps the parent's initialState pointing at this state when the flag is set.
		HState parent= getParentHState();
		if (parent != null){
			if (isInitial){ parent.setInitialState(this); }
			else if (parent.getInitialState() == this){ parent.setInitialState(null); }			
		}
	}
		
	public void setIsFinalState(boolean isFinal){ 
		isFinalState= isFinal;
	}
		
	public void setIsHistoryState(boolean isHistory){ 
		isHistoryState= isHistory;
	}

	// ================ hierarchy functions ================
	
	/** Returns the parent HState of this HState.
	 * @return The parent HState of this HState.
	 */
	public HState getParentHState(){
		// Null for a root or when the parent is not an HState.
		GTreeComponent parent= getGParent();
		if (parent != null && parent instanceof HState){
			return (HState)parent;
		}
		return null;
	}
	
	/** Returns the sub-state of this state with id substateId.
	 * @param substateId
	 * @return The sub-state of this state with id substateId.
	 */
	public HState getSubHState(String substateId){
		for (GTreeComponent child: getGChildren()){
			if (child instanceof HState && child.getId().equals(substateId)){ return (HState)child; }
		}
		return null;
	}
	
	/** Returns all sub-HStates of this state.
	 * @return All sub-HStates of this state.
	 */
	public ArrayList<HState> getSubHStates(){
		ArrayList<HState> substates= new ArrayList<HState>();
		for (GTreeComponent child: getGChildren()){
			if (child instanceof HState){ substates.add( (HState)child ); }
		}
		return substates;
	}
	
	// ================ hstate actions ================
	
    public void enterState(){
    }

    public void exitState(){
    }

	/**
	 * Exits innermost first: the active substate chain is deactivated before this state's own
	 * exitState runs.
	 */
	public void deactivateRecursively(){
		HState curState= getCurrentSubState();
		if (curState != null){
			curState.deactivateRecursively();
			setCurrentSubState(null);			
		}
		setIsCurrentState(false);
		exitState();
	}

	/**
	 * Only this state; its initial substates are not entered.
	 */
	public void activate(){
		setIsCurrentState(true);
		enterState();
	}

	/**
	 * Enters outermost first, then follows the chain of initial substates down.
	 */
	public void activateRecursively(){
		activate();
		activateInitStateRecursively();
	}

	public void activateInitStateRecursively(){
		HState initState= getInitialState();
		if (initState != null){
			setCurrentSubState(initState);
			initState.activateRecursively();
		}
	}
	
	/** Performs a global transition from the current active state to this hierarchical state.
	 */
	public void globalTransition(){
		// Walks up to the nearest active ancestor; if none is active, the transition runs with a
		// null parent and every ancestor of this state gets activated.
		if (isCurrentState()) return; // already targets current state
		HState parent= this;
		while (parent != null && !parent.isCurrentState()){
			parent= (HState)parent.getGParent();		
		}
		transition(parent,this);
	}

	/** Performs a transition from the sub-state of parent that is currently active,
	 * to a sub-state (the target state). If the target state is the currently active state, only its initial sub-states are activated again.
	  * @return Always true.
	  */
	public static boolean transition(HState parent, HState target){
		// Always returns true, so doTransition stops at the first matching transition found.
		if (target.isCurrentState()){ 
			target.activateInitStateRecursively(); // nothing else has changed
			return true; // already in target state
		}
		// deactivate current substate of parent
		if (parent != null){
			HState parentCurrentState= parent.getCurrentSubState();
			if (parentCurrentState != null){
				parentCurrentState.deactivateRecursively();
				parent.setCurrentSubState(null); // remove current subState				
			}
		}
		
		HState targParent= (HState)target.getGParent();
		HState parentState= parent; // is set to the HState that is the immediate subsate of the superstate of target
		// Example: parent P, target at P/A/B/T. The path is collected as [B, A], then walked
		// backwards so that P's substate becomes A and A's becomes B, and then B's becomes T.
		if (targParent != parent){ // target is more than one level deeper in hierarchy
			// the new active state is not a direct child of the current parent state, 
			// so execute a transition to every new intermediate parent
			ArrayList<HState> reversedTargetPath= new ArrayList<HState>(target.getGLevel());
			HState ancestor= targParent;
			while ( ancestor != null && ancestor != parent ){ 
				// collect the ancestors of target below parent, bottom-up
				if (ancestor != null){ reversedTargetPath.add(ancestor); }
				ancestor= (HState)ancestor.getGParent();
			}
			// activate substates along the path to target in top-down order
			ListIterator<HState> rev= reversedTargetPath.listIterator( reversedTargetPath.size() );
			while( rev.hasPrevious() ){
				HState subState= rev.previous();
				if (parentState != null){ parentState.setCurrentSubState(subState); }
				// Intermediate states are only activated, not recursively, so their initial
				// substates are not entered; only the target's are.
				subState.activate();
				parentState= subState;
			}
		}
		if (parentState != null && target != parentState){ 
			parentState.setCurrentSubState(target); 
		}
		target.activateRecursively();
		return true;
	}

	public void setCurrentSubState(HState curState){
		historyState= currentState; // remember the previous substate
		currentState= curState;
	}
	
	public HState getCurrentSubState(){
		return currentState;
	}
	
	public HState getHistoryState(){
		return historyState;
	}
		
	// ================ HTransitionSystem implementation ================
	private TreeSet<String> alphabet= null; // cached labels of all transitions in the subbranch of this hstate
	
    /**
     * The returned set is the cached instance itself, so it is only rebuilt after
     * invalidateAlphabet.
     */
    public Set<String> getAlphabet() {
    	if (alphabet == null){
    		alphabet= new TreeSet<String>();
    		addAlphabet(alphabet);
    	}
		return alphabet;
	}

	/** Adds all labels of transitions in the subbranch of this state to the alphabet and returns the current alphabet. */
	private TreeSet<String> addAlphabet(TreeSet<String> alphabetSet){
		for (GEdge ge: getOutEdges()){
			String lab= ge.getLabel();
			// Null and empty labels are not part of the alphabet.
			if (lab != null && !lab.equals("")){ alphabetSet.add(lab); }
		}
		for (HState childState: getSubHStates()){
			childState.addAlphabet(alphabetSet);
		}
		return alphabetSet;		
	}
	
	/**
	 * Every ancestor's alphabet includes this subtree, so all cached sets up to the root are
	 * dropped.
	 */
	public void invalidateAlphabet(){
		alphabet= null;
		if (getParentHState() != null){ getParentHState().invalidateAlphabet(); }
	}
		
    public Set<String> getEnabledLabelSet() {
		Set<String> result= new TreeSet<String>();
		return addEnabledLabelSet(result);
	}
	
	/** Adds the labels of transitions of this state and of its currently active substates to the result set and returns the current set. */
	private Set<String> addEnabledLabelSet(Set<String> labelSet){
		for (GEdge ge: getOutEdges()){
			if (ge.getLabel() != null){ labelSet.add( ge.getLabel() ); }
		}
		HState curState= getCurrentSubState();
		if (curState != null){ curState.addEnabledLabelSet(labelSet); }
		return labelSet;		
	}
	
    public boolean isEnabled(String label) {
		// A null label throws here.
		return isEnabledLabel( label.intern() );
	}
	
	// private version that does not do intern, assumes that label param is an interned String
	private boolean isEnabledLabel(String internedLabel) {
		for (GEdge ge: getOutEdges()){
			// Reference comparison: it matches only edges whose label is the same String instance
			// as the interned argument.
			if (ge.getLabel() == internedLabel){ return true; }
		}
		HState curState= getCurrentSubState();
		if (curState == null){ return false; }
		return curState.isEnabledLabel(internedLabel);
	}

	/** Finds a local transition (this level of hierarchy) of this HState that fires a given event.
	 * @return If such a transition exists, this method returns it, else it returns null.
	 */
	public HTransition findHLevelTransition(String label){
		for (GEdge ge: getOutEdges()){
			// An edge without a label is skipped; every out edge is cast to HTransition.
			if ( ge.getLabel() != null && ge.getLabel().equals(label) ){ return (HTransition)ge; }
		}
		return null;
	}

    /** Performs all transitions of this HState on the event with a label.
     * Only one transition of the HSM (the deepest one) is taken. 
     * Note that there can be at most one enabled transition with the same label.
     * Returns true if a transition was fired.
     */
    public boolean doTransition(String label) {
    	// Deepest first: the active substate gets the event before this level, so an inner
    	// transition overrides an outer one with the same label.
    	boolean fired= false; // flag to keep track if a deeper hstate has done a transition
    	// first check substates for an enabled transition
		HState curState= getCurrentSubState();
		if (curState != null){ fired= curState.doTransition(label); }
		if (fired) return true; // an enabled transition was done deeper in the hierarchy
		
		// then check transitions of this HState to other substates of this HState
		HTransition ht= findHLevelTransition(label);
		if (ht != null){ return ht.fire(); }
		return false;
	}
	
	// ================ GUI functions  ================
	
    public void mousePressed(MouseEvent e) {
        /** Defines an action for a transition edit event made on this state.  */
        mouseButtonRegister(e);
        // mouseButtonRegister has to run first so getMouseButton reflects this event.
        if (isEditMode()) {
            super.mousePressed(e);
        }
        else if(getMouseButton()==MouseEvent.BUTTON1 && !isCurrentState() ) globalTransition();// perform global transition by left mouse button
    }
    
    public void mouseDragged(MouseEvent e) {
        if( isEditMode() ){ super.mouseDragged(e); }
    }
    
    public GEdge newEdge(String id, String label) { 
		return new HTransition(id, label); 
	}
	
    public void keyPressed(KeyEvent e) {
        /** Defines the action of the delete button.  */
        int keyCode = e.getKeyCode();
        // Delete removes the state only in edit mode.
        if( isEditMode() && keyCode == KeyEvent.VK_DELETE ) dispose();
    }

	// ================ graphical display ================   
    public static Font HStateFont = null;
    public void paintTextBox(Graphics2D g2){
		if (!showLabel()) return;
		Font currentFont = g2.getFont();
		// Derived once from the first graphics context's font and then shared by all states.
		if (HStateFont == null) HStateFont = currentFont.deriveFont(Font.BOLD,12.0f);
		g2.setFont(HStateFont);
		String txt = getLabel();
		if (txt != null){
			float textWidth = g2.getFontMetrics().stringWidth(txt);
 			// Centred horizontally; the baseline sits 5 below the centre, or, with a divider line,
 			// 17.5 below the top edge (top 100 gives baseline 117.5).
 			float textX = getCenterX() - textWidth/2;
 			float textY = getCenterY() + 5.0f;
			if (hasDividerLine()){
				textY = (getY() + 12.5f) + 5.0f;
			}
			g2.setStroke(vertexStroke);
			g2.setPaint(vertexNormalPaint);
			g2.drawString(txt, textX, textY);
			g2.setFont(currentFont);
		}
	}
	
	// ================ XML functions ================ 
    
    public StringBuilder appendAttributes(StringBuilder buf){
        return super.appendAttributes(buf);
    }
    
    public void decodeAttributes( HashMap<String,String> attrMap, XMLTokenizer tokenizer ) { // labels et cetera
    	super.decodeAttributes(attrMap, tokenizer);    	
    }
    
    public StringBuilder appendContent(StringBuilder buf, XMLFormatting fmt){
    	return super.appendContent(buf,fmt);
    }

    public void decodeContent( XMLTokenizer tokenizer ) throws IOException {
    	// Each child is attached with addGChild before readXML, so it already has its parent while
    	// its content is read.
    	while(tokenizer.atSTag()) {
    		String tag = tokenizer.getTagName();
    		if( tag.equals( xmlTag() ) ) {
    			HState hs = new HState( );
    			addGChild(hs);
    			hs.readXML(tokenizer);
    		}
    		else if( tag.equals( HInitialState.xmlTag() ) ) {
    			HInitialState hi = new HInitialState( );
    			addGChild(hi);
    			hi.readXML(tokenizer);
    		}
    		else if( tag.equals( HHistoryState.xmlTag() ) ) {
    			HHistoryState hh = new HHistoryState( );
    			addGChild(hh);
    			hh.readXML(tokenizer);
    		}
    		else if( tag.equals( HTransition.xmlTag() ) ) {
    			HTransition ht = new HTransition( "" );
    			addGChild(ht);
    			ht.readXML(tokenizer);
    		}
    		else {
        		// Unknown child tags are reported and skipped, and reading goes on.
        		System.out.println( tokenizer.getErrorMessage( "Graph component " 
        				+ this.getId() + ": skip : " + tokenizer.getTagName() ) );
    			tokenizer.skipTag();
    		}
    	}
    }
    
    public static String xmlTag(){ return XMLTAG; }
    
    public String getXMLTag(){ return xmlTag(); }
    
    // ================================

    private static final String XMLTAG = "hstate";
    
    /**
     * Used when rebuilding from XML and for the static popup set-up.
     */
    private HState() { this(""); }
    
    public HState( String id ) {
        super(id);
        // Defaults for a simple state: shape 3, 50 by 30.
        setShape(3);
        setSize(50 , 30 );
        setDrawType(1);
    }
    
	public HState(XMLTokenizer tokenizer) throws IOException { super(tokenizer); }
	
    // ================ popup menu initialization =================
    
    static{ createHStatePopupMenu(); }
    
}
