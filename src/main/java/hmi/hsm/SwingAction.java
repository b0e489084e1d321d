package hmi.hsm;

import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/** An action with a name, an icon from the class path, a tool tip, and optionally a mnemonic and an accelerator.
 */
public abstract class SwingAction extends AbstractAction {

	public SwingAction(String name, String iconPath, String description){
		super(name);
		URL iconURL= SwingAction.class.getClassLoader().getResource(iconPath);
		if (iconURL != null){ putValue(SMALL_ICON, new ImageIcon(iconURL)); }
		putValue(SHORT_DESCRIPTION, description);
	}

	public SwingAction(String name, String iconPath, String description, int mnemonic){
		this(name, iconPath, description);
		putValue(MNEMONIC_KEY, mnemonic);
	}

	public SwingAction(String name, String iconPath, String description, int mnemonic, String accelerator){
		this(name, iconPath, description, mnemonic);
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(accelerator));
	}

}
