/*
 * Tests the state machine editor through its real listeners and file round trips. build() makes a
 * fresh two-level machine before each test. The helpers call the GPanel's first registered mouse,
 * motion and key listeners directly, which works without a visible window. They fire events
 * through actionPerformed and save XML to temporary files that open() reads back into a new HSM.
 */
package hmi.hsm;

import static org.junit.Assert.*;

import hmi.graph.GEdge;
import hmi.graph.GPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the HSM Tool, run headless through the HSM, its GPanel and the popup's own methods.
 */
public class HSMTest {

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards, so saved files never
	 * leak between tests.
	 */
	@Rule public TemporaryFolder folder= new TemporaryFolder();

	private HSM hsm;
	private GPanel panel;
	private HState c1, a, b, c2, x, y;

	/** Builds: initial -> C1 (initial -> A, A -go-> B), C1 -go-> C2 (initial -> X, X -go-> Y), C2 -back-> C1. */
	@Before public void build(){
		// The shown HSM code uses the frame only as the owner of the help dialog, so null is
		// enough here.
		hsm= new HSM("HSM", null);
		panel= hsm.getJPanel();
		HState i0= hsm.addInitialStateVertex(20, 20);
		c1= hsm.addCompositeVertex(100, 100);
		c2= hsm.addCompositeVertex(500, 100);
		HState i1= c1.addInitialStateVertex(110, 130);
		a= c1.addSimpleVertex(150, 150);
		b= c1.addSimpleVertex(150, 250);
		HState i2= c2.addInitialStateVertex(510, 130);
		x= c2.addSimpleVertex(550, 150);
		y= c2.addSimpleVertex(550, 250);
		// Edges held by the root get the ids HSM-3, HSM-4 and HSM-5, because the root already
		// holds three vertices at that point.
		link(hsm, i0, c1, "");
		link(hsm, c1, c2, "go");
		link(hsm, c2, c1, "back");
		link(c1, i1, a, "");
		link(c1, a, b, "go");
		link(c2, i2, x, "");
		link(c2, x, y, "go");
	}

	/** Makes a transition as a Shift-drag does. */
	private static void link(HState holder, HState source, HState target, String label){
		// Follows GVertex.mouseReleased in the same order: the edge joins the holder first, which
		// copies the holder's GUI mode onto it, and only then is it put into the source's out-edge
		// list and the target's in-edge list.
		GEdge edge= source.newEdge(holder.getId() + "-" + holder.numChildren(), label);
		holder.addGChild(edge);
		edge.setSource(source);
		edge.setTarget(target);
	}

	/**
	 * GPanel registers one adapter as both mouse and motion listener, so index 0 reaches it, and a
	 * SHIFT_DOWN_MASK in modifiers makes isShiftDown() true.
	 */
	private void mouse(int id, int px, int py, int modifiers, int button){
		MouseEvent e= new MouseEvent(panel, id, 0, modifiers, px, py, 1, false, button);
		if (id == MouseEvent.MOUSE_PRESSED){ panel.getMouseListeners()[0].mousePressed(e); }
		if (id == MouseEvent.MOUSE_DRAGGED){ panel.getMouseMotionListeners()[0].mouseDragged(e); }
		if (id == MouseEvent.MOUSE_RELEASED){ panel.getMouseListeners()[0].mouseReleased(e); }
	}

	/**
	 * The press also sets the panel's pressed vertex, which later key presses are routed to.
	 */
	private void click(int px, int py){
		mouse(MouseEvent.MOUSE_PRESSED, px, py, 0, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_RELEASED, px, py, 0, MouseEvent.BUTTON1);
	}

	private void key(int keyCode){
		panel.getKeyListeners()[0].keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	private void fire(String event){
		hsm.actionPerformed(new ActionEvent(hsm, ActionEvent.ACTION_PERFORMED, event));
	}

	private static String xml(HSM machine){
		StringWriter out= new StringWriter();
		machine.writeXML(new PrintWriter(out));
		return out.toString();
	}

	private File save(String text) throws IOException {
		File file= folder.newFile();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private static HSM open(File file) throws IOException {
		HSM machine= new HSM("HSM", null);
		machine.readXML(file);
		return machine;
	}

	@Test public void popupCreatesStatesInsideTheClickedState(){
		HState s= c1.addSimpleVertex(250, 300), i= c1.addInitialStateVertex(350, 300), h= c1.addHistoryStateVertex(300, 300);
		assertEquals(Arrays.asList("HSM-1", "HSM-1-5", "HSM-1-Init", "HSM-1-H"), Arrays.asList(c1.getId(), s.getId(), i.getId(), h.getId()));
		assertEquals(Arrays.asList(HState.class, HInitialState.class, HHistoryState.class), Arrays.asList(s.getClass(), i.getClass(), h.getClass()));
		assertEquals(Arrays.asList(2, 3, 4, 4), Arrays.asList(c1.getShape(), s.getShape(), i.getShape(), h.getShape()));
		assertSame(c1, s.getGParent());
		assertSame(c1, h.getGParent());
		assertEquals("H", h.getLabel());
		// sizes: composite 300 by 250, simple 50 by 30
		assertSame(c1, hsm.vertexAt(399, 225));
		assertSame(hsm, hsm.vertexAt(401, 225));
		assertSame(s, hsm.vertexAt(275, 329));
		assertSame(c1, hsm.vertexAt(275, 331));
	}

	@Test public void switchShapeCycles(){
		// A simple state starts as shape 3, so the switches run 3 to 2 to 1 and back to 3.
		for (int shape: new int[]{ 2, 1, 3 }){
			a.switchVertexShape();
			assertEquals(shape, a.getShape());
			assertSame(shape == 1 ? a : c1, hsm.vertexAt(151, 151)); // only the rectangle has a sharp corner
		}
	}

	@Test public void dragMovesAStateWithWhatIsInsideAndShiftDragToTheCanvasMakesNothing(){
		// The point 130,300 lies inside C1 but outside A, B and C1's initial state, so C1 is
		// pressed; the two drags add up to 50,20, moving C1's centre x from 250 to 300 and A's
		// from 175 to 225.
		mouse(MouseEvent.MOUSE_PRESSED, 130, 300, 0, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_DRAGGED, 150, 310, 0, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_DRAGGED, 180, 320, 0, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_RELEASED, 180, 320, 0, MouseEvent.BUTTON1);
		assertEquals(300f, c1.getCenterX(), 0f);
		assertEquals(120f, c1.getY(), 0f);
		assertEquals(225f, a.getCenterX(), 0f);
		assertEquals(170f, a.getY(), 0f);

		// A now spans 200..250 by 170..200. The release at 900,900 hits the root, which has no
		// parent, so no label dialog opens and A keeps only its edge to B.
		mouse(MouseEvent.MOUSE_PRESSED, 225, 185, InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_DRAGGED, 900, 900, InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_RELEASED, 900, 900, InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
		assertEquals(225f, a.getCenterX(), 0f);
		assertEquals(1, a.getOutEdges().size());
	}

	@Test public void deleteRemovesThePressedStateWithItsTransitions(){
		// Pressing the bare canvas makes the root the pressed vertex, and the panel never passes
		// keys to the root.
		click(900, 900);
		key(KeyEvent.VK_DELETE);
		assertEquals(6, hsm.numChildren());

		// C1 held its initial state, A, B and two edges; removing A also takes both edges that
		// touch A.
		click(175, 165);
		key(KeyEvent.VK_DELETE);
		assertNull(c1.getSubHState(a.getId()));
		assertEquals(2, c1.numChildren()); // the initial state and B
		assertNotEquals(b.getId(), c1.addSimpleVertex(300, 300).getId());

		// The point is in C2 but in none of its sub-states; both edges between C1 and C2 go with
		// it.
		click(650, 120);
		key(KeyEvent.VK_DELETE);
		assertNull(hsm.getSubHState(c2.getId()));
		assertEquals(3, hsm.numChildren()); // the initial state, C1 and the transition to it
		assertTrue(c1.getOutEdges().isEmpty());
	}

	@Test public void eTogglesModesAndRunModeStartsInTheInitialStates(){
		b.setIsInitialState(false); // B is not C1's initial state
		// With no vertex pressed, E switches the root to run mode 0, and HSM.setGUIMode then
		// deactivates and reactivates the whole tree.
		key(KeyEvent.VK_E);
		assertFalse(hsm.isEditMode());
		assertFalse(a.isEditMode());
		assertTrue(c1.isCurrentState() && a.isCurrentState());
		fire("go");
		assertTrue(b.isCurrentState());

		key(KeyEvent.VK_E);
		assertTrue(hsm.isEditMode() && a.isEditMode());
		// Only a switch into run mode restarts the machine, so A is current again and B is not.
		key(KeyEvent.VK_E);
		assertTrue(a.isCurrentState());
		assertFalse(b.isCurrentState());
	}

	@Test public void clickInRunModeGoesToTheState(){
		key(KeyEvent.VK_E);
		// The point 575,265 lies in Y, so going to Y also makes its parent C2 current.
		click(575, 265);
		assertTrue(c2.isCurrentState() && y.isCurrentState());
		assertFalse(c1.isCurrentState() || a.isCurrentState() || x.isCurrentState());
	}

	@Test public void eventFiresTheDeepestEnabledTransition(){
		key(KeyEvent.VK_E);
		// Both A and C1 have a "go" transition, but the one inside C1 fires first; on the second
		// "go", B has none, so C1 goes to C2, which enters its initial state X.
		fire("go");
		assertTrue(c1.isCurrentState() && b.isCurrentState());
		assertFalse(a.isCurrentState() || c2.isCurrentState());
		fire("go");
		assertTrue(c2.isCurrentState() && x.isCurrentState());
		assertFalse(c1.isCurrentState() || b.isCurrentState());
		fire("unknown");
		assertTrue(c2.isCurrentState() && x.isCurrentState());
	}

	@Test public void saveAndOpenGiveTheSameMachine() throws IOException {
		a.setLabel("A & <\"b\">");
		a.switchVertexShape();
		String saved= xml(hsm);
		// The label is escaped on save as A &amp; &lt;&quot;b&quot;>, and the foreign element is
		// skipped while reading, so the second save matches the first.
		HSM read= open(save(saved.replaceFirst("\n", "\n<unknown><tag/></unknown>\n")));
		assertEquals(saved, xml(read));
		HState c1Read= read.getSubHState(c1.getId()), aRead= c1Read.getSubHState(a.getId());
		assertSame(c1Read, read.getInitialState());
		assertSame(aRead, c1Read.getInitialState());
		assertTrue(c1Read.isCurrentState() && aRead.isCurrentState());
	}

	@Test(expected= IOException.class)
	public void openReportsAFileThatIsNotXML() throws IOException {
		// The start tag is never closed, and the tokenizer rethrows the StAX parse error as an
		// IOException.
		open(save("<hstate id=\"HSM\""));
	}

	@Test public void newLeavesAnEmptyMachineThatTakesNewStates(){
		key(KeyEvent.VK_E);
		hsm.clear();
		assertEquals(0, hsm.numChildren());
		assertNull(hsm.getCurrentSubState());
		assertNull(hsm.getInitialState());
		HState s= hsm.addSimpleVertex(10, 10);
		// The machine is still in run mode after clear(), and the new 50 by 30 state at 10,10
		// covers 20,20.
		assertSame(s, hsm.vertexAt(20, 20));
	}

	@Test public void transitionSystemQueriesOnAMachineReadFromAFile() throws IOException {
		// A null label leaves out the label attribute, so this second edge adds nothing to the
		// alphabet.
		link(c1, a, b, null); // saved without a label
		HSM read= open(save(xml(hsm)));
		assertEquals(new TreeSet<String>(Arrays.asList("back", "go")), read.getAlphabet());
		assertEquals(new TreeSet<String>(Arrays.asList("go")), read.getEnabledLabelSet());
		// A new String object is used, so the match has to work by equal content and not by
		// identity with an interned label.
		assertTrue(read.isEnabled(new String("go")));
		// Only C2 carries "back", and C2 is not current after opening.
		assertFalse(read.isEnabled("back"));
		assertFalse(read.doTransition("back"));
	}

}
