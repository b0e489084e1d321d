package hmi.hsm;

import hmi.graph.GPanel;
import hmi.xml.XMLFormatting;
import hmi.xml.XMLTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/** A hierarchical state machine: the root state, shown in a GPanel.
 * <p>It starts in edit mode (16); switching into run mode (0) starts the machine in its initial states.
 */
public class HSM extends HState implements ActionListener {

	private static final String HELP=
		"Edit mode (at the start; E on the canvas switches between edit mode and run mode):\n"
		+ "- Right-click the canvas or a state for a menu: create a state, composite state, initial state\n"
		+ "  or history state in it, switch its shape, or set its label.\n"
		+ "- Drag a state to move it with all it holds.\n"
		+ "- Shift-drag from one state to another to make a transition, and give its label.\n"
		+ "  A transition from an initial state makes its target the initial state.\n"
		+ "- Delete removes the last clicked state with its transitions.\n"
		+ "Run mode:\n"
		+ "- The current states are red. Click a state to go to it.\n"
		+ "- Type an event in the field under the canvas and press Enter to fire it.";

	private JFrame frame;
	private GPanel gpanel;

	public HSM(String id, JFrame frame){
		super(id);
		this.frame= frame;
		gpanel= new GPanel(this);
		setGUIMode(16);
		activate();
	}

	public GPanel getJPanel(){ return gpanel; }

	/** Fires the event typed in the action field. */
	public void actionPerformed(ActionEvent e){
		doTransition(e.getActionCommand());
		repaint();
	}

	/** Sets the mode of the whole machine; switching into run mode (re)starts it. */
	public void setGUIMode(int mode){
		super.setGUIMode(mode);
		if (!isEditMode()){
			deactivateRecursively();
			activateRecursively();
		}
	}

	/** Removes every sub-state and transition. */
	public void clear(){
		getGChildren().clear();
		setCurrentSubState(null);
		setInitialState(null);
		invalidateAlphabet();
	}

	public void repaint(){ gpanel.repaint(); }

	public void writeXML(PrintWriter out){
		out.print(appendXML(new StringBuilder(), new XMLFormatting()));
	}

	/** Reads a saved machine into this one, then enters its initial states. */
	public void readXML(File file) throws IOException {
		try (Reader in= new FileReader(file)){
			readXML(new XMLTokenizer(in));
		}
		activateRecursively();
	}

	public void help(){
		JOptionPane.showMessageDialog(frame, HELP, "Help", JOptionPane.INFORMATION_MESSAGE);
	}

}
