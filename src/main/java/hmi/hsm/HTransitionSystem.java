package hmi.hsm;

import java.util.Set;

/**
 * Event interface of a state subtree: enabled labels and firing follow only the active substate
 * chain, while the alphabet covers all substates.
 */
public interface HTransitionSystem {
	
	/** Returns all labels of the transitions in the subbranch of this HState. This alphabet must be cached for efficient use, so it may be invalid if some transition has been added or removed from the HSM, but an updated version can be returned if invalidateAlphabet() is called.
	 */
	public Set<String> getAlphabet();

	/** Performs all transitions of this HState on the event with a label.
	 * Only one transition of the HSM (the deepest one) is taken. 
	 * Note that there can be at most one enabled transition with the same label.
	 * Returns true if a transition was fired.
	 */
	public boolean doTransition(String label);

	/** Returns the set of all labels of the clickable transitions in the subbranch of this HState. If there is nothing down there, it returns the empty set. This alphabet is always up to date.
	 */
	public Set<String> getEnabledLabelSet();

	/** Returns true if the transition with the label is enabled in the subbranch of this HState.
	 */
	public boolean isEnabled(String label);

}
