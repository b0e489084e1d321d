package hmi.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/** The canvas of a root vertex: it paints the root's children and hands them the mouse and the keys.
 * <p>E toggles the whole tree between edit mode (16) and run mode (0).
 */
public class GPanel extends JPanel {

	GVertex root;
	private GVertex pressed= null; // the vertex of the last mouse press

	public GPanel(GVertex root){
		this.root= root;
		root.gpanel= this;
		setBackground(Color.white);
		setPreferredSize(new Dimension(2000, 1500));
		setFocusable(true);
		MouseAdapter mouse= new MouseAdapter(){
			public void mousePressed(MouseEvent e){
				requestFocusInWindow();
				pressed= root.vertexAt(e.getX(), e.getY());
				pressed.mousePressed(e);
				repaint();
			}
			public void mouseDragged(MouseEvent e){
				if (pressed != null){ pressed.mouseDragged(e); }
				repaint();
			}
			public void mouseReleased(MouseEvent e){
				if (pressed != null){ pressed.mouseReleased(e); }
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e){
				if (e.getKeyCode() == KeyEvent.VK_E){ root.setGUIMode(root.isEditMode() ? 0 : 16); }
				else if (pressed != null && pressed != root){ pressed.keyPressed(e); }
				repaint();
			}
		});
	}

	public void showPopup(JPopupMenu menu, int x, int y){ menu.show(this, x, y); }

	/** Paints the root's children; the root itself is the canvas. */
	protected void paintComponent(Graphics g){
		super.paintComponent(g);
		Graphics2D g2= (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (GTreeComponent child: root.getGChildren()){ child.paint(g2); }
	}

}
