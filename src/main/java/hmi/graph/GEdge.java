package hmi.graph;

import hmi.xml.XMLTokenizer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.util.HashMap;

/** A directed, labelled edge between two vertices, held as a child by the lowest vertex that holds both.
 */
public abstract class GEdge extends GTreeComponent {

	private GVertex source= null, target= null;
	private float x1, y1, ctrlX, ctrlY, x2, y2; // the curve between the borders of the two outlines

	public GEdge(String id, String label){
		super(id);
		setLabel(label);
	}

	public GVertex getSource(){ return source; }

	public void setSource(GVertex newSource){
		if (source != null){ source.outEdges.remove(this); }
		source= newSource;
		if (source != null){ source.outEdges.add(this); }
	}

	public GVertex getTarget(){ return target; }

	public boolean setTarget(GVertex newTarget){
		if (target != null){ target.inEdges.remove(this); }
		target= newTarget;
		if (target != null){ target.inEdges.add(this); }
		return true;
	}

	public GVertex getParentGVertex(){ return (GVertex)getGParent(); }

	/** Removes this edge from its parent and from the edge lists of its ends. */
	void detach(){
		getGParent().getGChildren().remove(this);
		if (source != null){ source.outEdges.remove(this); }
		if (target != null){ target.inEdges.remove(this); }
	}

	/** Places the curve between the borders of the two outlines; a loop goes over the top right corner. */
	public void recalculateShape(){
		if (source == null || target == null) return;
		float sx= source.getCenterX(), sy= source.getCenterY(), tx= target.getCenterX(), ty= target.getCenterY();
		if (source == target){ // from the top side to the right side
			x1= sx; y1= sy - 1000*border(source, sx, sy, sx, sy - 1000);
			x2= tx + 1000*border(target, tx, ty, tx + 1000, ty); y2= ty;
			ctrlX= x2 + 30; ctrlY= y1 - 30;
			return;
		}
		float s= border(source, sx, sy, tx, ty), t= border(target, tx, ty, sx, sy);
		x1= sx + s*(tx - sx); y1= sy + s*(ty - sy);
		x2= tx + t*(sx - tx); y2= ty + t*(sy - ty);
		float length= (float)Math.hypot(x2 - x1, y2 - y1) + 1; // bent to one side, so that A to B and B to A differ
		ctrlX= (x1 + x2)/2 + 15*(y2 - y1)/length; ctrlY= (y1 + y2)/2 - 15*(x2 - x1)/length;
	}

	/** Returns how far along the line from (fx,fy) to (tx,ty) the vertex's outline is left. */
	private static float border(GVertex v, float fx, float fy, float tx, float ty){
		float in= 0, out= 1;
		for (int i= 0; i < 16; i++){
			float m= (in + out)/2;
			if (v.contains(fx + m*(tx - fx), fy + m*(ty - fy))){ in= m; }
			else { out= m; }
		}
		return in;
	}

	/** Draws the curve, an arrow head at the target and the label at the middle. */
	public void paint(Graphics2D g2){
		recalculateShape();
		if (source == null || target == null) return;
		g2.setPaint(Color.black);
		g2.draw(new QuadCurve2D.Float(x1, y1, ctrlX, ctrlY, x2, y2));
		double angle= Math.atan2(y2 - ctrlY, x2 - ctrlX);
		for (double side= -0.4; side <= 0.4; side+= 0.8){
			g2.draw(new Line2D.Double(x2, y2, x2 - 10*Math.cos(angle + side), y2 - 10*Math.sin(angle + side)));
		}
		if (getLabel() != null){ g2.drawString(getLabel(), (x1 + 2*ctrlX + x2)/4, (y1 + 2*ctrlY + y2)/4 - 4); }
	}

	// ================ XML functions ================

	public StringBuilder appendAttributes(StringBuilder buf){
		super.appendAttributes(buf);
		appendAttribute(buf, "source", source == null ? null : source.getId());
		return appendAttribute(buf, "target", target == null ? null : target.getId());
	}

	/** Looks the ends up among the vertices under the parent, the source first. */
	public void decodeAttributes(HashMap<String,String> attrMap, XMLTokenizer tokenizer){
		super.decodeAttributes(attrMap, tokenizer);
		setSource(getParentGVertex().findGVertex(attrMap.get("source")));
		setTarget(getParentGVertex().findGVertex(attrMap.get("target")));
	}

}
