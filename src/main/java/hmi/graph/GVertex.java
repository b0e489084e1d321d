package hmi.graph;

import hmi.xml.XMLTokenizer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

/** A vertex of a graph: an outline on the canvas that holds sub-vertices and the edges between them.
 * <p>Coordinates are absolute on the canvas. Shapes: 1 rectangle, 2 rounded rectangle with a divider
 * line under the label, 3 rounded rectangle, 4 ellipse. Draw types: 1 outline, 2 filled.
 */
public abstract class GVertex extends GTreeComponent {

	protected static Stroke vertexStroke= new BasicStroke(1.5f);
	protected static Paint vertexNormalPaint= Color.black;
	protected static Paint vertexSelectedPaint= Color.red;

	private float x, y, width, height;
	private int shape, drawType;
	private boolean selected= false;
	private Shape outline;
	GPanel gpanel= null; // only the root holds its panel
	ArrayList<GEdge> outEdges= new ArrayList<GEdge>(), inEdges= new ArrayList<GEdge>();

	private int mouseButton, lastX, lastY;
	private boolean moving= false, linking= false; // a left drag moves, a Shift left drag makes an edge

	public GVertex(String id){ super(id); }

	public GVertex(XMLTokenizer tokenizer) throws IOException {
		this("");
		readXML(tokenizer);
	}

	public float getY(){ return y; }
	public float getCenterX(){ return x + width/2; }
	public float getCenterY(){ return y + height/2; }

	public int getShape(){ return shape; }
	public void setShape(int newShape){ shape= newShape; }
	public void setDrawType(int newDrawType){ drawType= newDrawType; }
	public void setSelected(boolean isSelected){ selected= isSelected; }
	public boolean hasDividerLine(){ return shape == 2; }
	public boolean showLabel(){ return true; }

	public void setSize(float newWidth, float newHeight){
		width= newWidth;
		height= newHeight;
		vertexResized();
	}

	/** Rebuilds the outline from the shape and the bounds. */
	public void vertexResized(){
		switch(shape){
			case 1: outline= new Rectangle2D.Float(x, y, width, height); break;
			case 4: outline= new Ellipse2D.Float(x, y, width, height); break;
			default: outline= new RoundRectangle2D.Float(x, y, width, height, 20, 20);
		}
	}

	/** Moves this vertex with all its sub-vertices. */
	private void moveBy(float dx, float dy){
		x+= dx;
		y+= dy;
		vertexResized();
		for (GTreeComponent child: getGChildren()){
			if (child instanceof GVertex){ ((GVertex)child).moveBy(dx, dy); }
		}
	}

	public boolean contains(float px, float py){ return outline.contains(px, py); }

	/** Returns the panel this vertex is shown in: the root holds it, the others ask their parent. */
	public GPanel getGPanel(){
		if (gpanel != null || getGParent() == null) return gpanel;
		return ((GVertex)getGParent()).getGPanel();
	}

	/** Places the child at the point and adds it. */
	public void addGVertex(GVertex child, int px, int py){
		child.moveBy(px - child.x, py - child.y);
		addGChild(child);
		if (getGPanel() != null){ getGPanel().repaint(); }
	}

	/** Returns the edges whose source is this vertex. */
	public ArrayList<GEdge> getOutEdges(){ return outEdges; }

	/** Returns the deepest sub-vertex whose outline holds the point, else this vertex. */
	public GVertex vertexAt(int px, int py){
		for (int i= numChildren() - 1; i >= 0; i--){
			GTreeComponent child= getGChildren().get(i);
			if (child instanceof GVertex && ((GVertex)child).contains(px, py)){
				return ((GVertex)child).vertexAt(px, py);
			}
		}
		return this;
	}

	public abstract void paintTextBox(Graphics2D g2);

	public abstract GEdge newEdge(String id, String label);

	public abstract void showRMBPopupDialog(GVertex hs, int x, int y);

	/** Paints the outline, the label and then the children. */
	public void paint(Graphics2D g2){
		g2.setStroke(vertexStroke);
		g2.setPaint(selected ? vertexSelectedPaint : vertexNormalPaint);
		if (drawType == 2){ g2.fill(outline); }
		else { g2.draw(outline); }
		if (hasDividerLine()){ g2.draw(new Line2D.Float(x, y + 25, x + width, y + 25)); }
		paintTextBox(g2);
		for (GTreeComponent child: getGChildren()){ child.paint(g2); }
	}

	// ================ mouse and keys, called by the GPanel ================

	public void mouseButtonRegister(MouseEvent e){ mouseButton= e.getButton(); }

	/** Returns the button of the last press: 1 left, 3 right. */
	public int getMouseButton(){ return mouseButton; }

	public void mousePressed(MouseEvent e){
		if (mouseButton == MouseEvent.BUTTON3){ showRMBPopupDialog(this, e.getX(), e.getY()); }
		linking= (mouseButton == MouseEvent.BUTTON1 && e.isShiftDown());
		moving= (mouseButton == MouseEvent.BUTTON1 && !linking);
		lastX= e.getX();
		lastY= e.getY();
	}

	public void mouseDragged(MouseEvent e){
		if (!moving) return;
		moveBy(e.getX() - lastX, e.getY() - lastY);
		lastX= e.getX();
		lastY= e.getY();
	}

	/** Ends a Shift-drag over a state with a new edge, labelled in a dialog, to that state. */
	public void mouseReleased(MouseEvent e){
		moving= false;
		if (!linking) return;
		linking= false;
		GVertex target= getGPanel().root.vertexAt(e.getX(), e.getY());
		if (target.getGParent() == null) return; // released on the bare canvas
		String label= JOptionPane.showInputDialog(null, "Enter transition label:");
		if (label == null) return;
		GVertex holder= this; // the lowest vertex that holds both ends
		while (!holder.holds(target)){ holder= (GVertex)holder.getGParent(); }
		GEdge edge= newEdge(holder.getId() + "-" + holder.numChildren(), label);
		holder.addGChild(edge);
		edge.setSource(this);
		edge.setTarget(target);
	}

	private boolean holds(GTreeComponent c){
		while (c != null && c != this){ c= c.getGParent(); }
		return c == this;
	}

	public void keyPressed(KeyEvent e){
	}

	/** Removes this vertex with its sub-vertices and every edge at any of them. */
	public void dispose(){
		for (GTreeComponent child: new ArrayList<GTreeComponent>(getGChildren())){
			if (child instanceof GVertex){ ((GVertex)child).dispose(); }
		}
		ArrayList<GEdge> edges= new ArrayList<GEdge>(outEdges);
		edges.addAll(inEdges);
		for (GEdge edge: edges){ edge.detach(); }
		getGParent().getGChildren().remove(this);
	}

	/** Returns the vertex with the id in the subtree of this vertex, this one included. */
	GVertex findGVertex(String vertexId){
		if (vertexId.equals(getId())) return this;
		for (GTreeComponent child: getGChildren()){
			GVertex found= (child instanceof GVertex) ? ((GVertex)child).findGVertex(vertexId) : null;
			if (found != null) return found;
		}
		return null;
	}

	// ================ XML functions ================

	public StringBuilder appendAttributes(StringBuilder buf){
		super.appendAttributes(buf);
		appendAttribute(buf, "x", x);
		appendAttribute(buf, "y", y);
		appendAttribute(buf, "width", width);
		appendAttribute(buf, "height", height);
		return appendAttribute(buf, "shape", shape);
	}

	public void decodeAttributes(HashMap<String,String> attrMap, XMLTokenizer tokenizer){
		super.decodeAttributes(attrMap, tokenizer);
		x= Float.parseFloat(attrMap.get("x"));
		y= Float.parseFloat(attrMap.get("y"));
		width= Float.parseFloat(attrMap.get("width"));
		height= Float.parseFloat(attrMap.get("height"));
		shape= Integer.parseInt(attrMap.get("shape"));
		vertexResized();
	}

}
