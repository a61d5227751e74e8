package com.norratro.maths.clustering;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Ellipse given by its center and two semi-axes
 * @ingroup tng
 */
public class Ellipse extends BeanDefault{
	/** Center of the ellipse */
	private Prop<Vec> center = editable(Vec.class, "center", Vecs.xy(0, 0));
	/** First semi-axis */
	private Prop<Vec> v1 = editable(Vec.class, "v1", Vecs.xy(0, 0));
	/** Second semi-axis */
	private Prop<Vec> v2 = editable(Vec.class, "v2", Vecs.xy(0, 0));
	
	/** Get center of the ellipse */
	public Prop<Vec> center() {
		return center;
	}

	/** Get first semi-axis of the ellipse */
	public Prop<Vec> v1() {
		return v1;
	}

	/** Get second semi-axis of the ellipse */
	public Prop<Vec> v2() {
		return v2;
	}
	
	/** 
	 * Similarity measure
	 * @param other second ellipse
	 * @return dot product of this ellipse and another
	 */
	public double dotProduct(Ellipse other) {
		double center = (this.center().get().x()*other.center().get().x()+this.center().get().y()*other.center().get().y());
		
		double v1 = this.v1().get().x()*other.v1().get().x() + this.v1().get().y()*other.v1().get().y();
		double v2 = this.v2().get().x()*other.v2().get().x() + this.v2().get().y()*other.v2().get().y();
		// Axis signs are dropped because v and -v give the same ellipse; the center term keeps its
		// sign.
		if (v1<0) v1 = -v1;
		if (v2<0) v2 = -v2;
		
		return center+v1+v2;
	}	
	
	/** 
	 * Similarity measure 
	 * @param other second ellipse
	 * @return cosine similarity with another ellipse
	 */
	public double similarity(Ellipse other) {
		// Yields NaN when either ellipse is all zeros, since the denominator is then 0.
		return dotProduct(other)/(Math.sqrt(dotProduct(this))*Math.sqrt(other.dotProduct(other)));
	}
		
	/** Set center of the ellipse */
	public void setCenter(Vec v) {
		center().set(v);
	}
	
	/** Set semi-axes of the ellipse */
	public void setAxes(Vec v1, Vec v2) {
		// Copies only x and y, so any further coordinates of the inputs are dropped.
		Vec vv1 = Vecs.xy(v1.x(), v1.y());
		Vec vv2 = Vecs.xy(v2.x(), v2.y());
			
		// Keeps v1 at least as long as v2; on equal lengths the arguments swap, so v1 gets the
		// second one.
		if (Vecs.length(vv1)>Vecs.length(vv2)) {//everywhere we assume first axis to be the longest
			v1().set(vv1);
			v2().set(vv2);
		} else {
			v2().set(vv1);
			v1().set(vv2);
		}
	}
	
	/** 
	 * Check if point is inside of the ellipse
	 * @param v point to be checked
	 * @return true if point is within the ellipse 
	 */
	public boolean inside(Vec v) {
		double x = v.x()-center().get().x();
		double y = v.y()-center().get().y();
	
		double l1 = Vecs.length(v1().get());
		double l2 = Vecs.length(v2().get());
		// x1 and x2 are the offsets projected onto the unit axis directions; zero-length axes give
		// NaN or infinity here.
		double x1 = (x*v1().get().x()+y*v1().get().y())/l1;
		double x2 = (x*v2().get().x()+y*v2().get().y())/l2;
		
		double teta = Math.atan2(x2, x1);
		
		double p1 = x1*x1+x2*x2;
		// Polar form of the boundary: the point is inside when r^2 <= (l1*l2)^2 / (l2^2 cos^2 t +
		// l1^2 sin^2 t), multiplied out to avoid division.
		double p2 = Math.pow(l2*Math.cos(teta), 2)+Math.pow(l1*Math.sin(teta), 2);
		double p3 = Math.pow(l1*l2, 2);
		
		return p1*p2<=p3;		
	}
	
	/** 
	 * Convert point to coordinates in local ellipse basis
	 * @param v point to be converted
	 * @return projections of the point onto both semi-axes
	 */
	public Vec toLocalCoords(Vec v) {
	
		double l1 = Vecs.length(v1().get());
		double l2 = Vecs.length(v2().get());
		double x = v.x()-center().get().x();
		double y = v.y()-center().get().y();
		double x1 = (x*v1().get().x()+y*v1().get().y())/l1;
		double x2 = (x*v2().get().x()+y*v2().get().y())/l2;
		
		return Vecs.xy(x1,x2);
	}
	
	/** 
	 * Convert point to coordinates in local ellipse basis 
	 * @param v point to be converted
	 * @param add value stored as the third coordinate
	 * @return projections of the point onto both semi-axes, followed by add
	 */
	public Vec toLocalCoords(Vec v, int add) {//same as previous function, with add as third coordinate
		double l1 = Vecs.length(v1().get());
		double l2 = Vecs.length(v2().get());
		double x = v.x()-center().get().x();
		double y = v.y()-center().get().y();
		double x1 = (x*v1().get().x()+y*v1().get().y())/l1;
		double x2 = (x*v2().get().x()+y*v2().get().y())/l2;
		
		double[] global = new double[3];
		global[0] = x1;
		global[1] = x2;
		global[2] = add;
				
		return Vecs.vec(global);
	}
	
	/**
	 * Get point on the ellipse for given angle
	 * @param teta angle in radians
	 * @return point on the ellipse
	 */
	public Vec getPoint(double teta) {
		// Parametric point center + v1*cos + v2*sin; teta 0 gives center + v1.
		return Vecs.xy(center().get().x()+v1().get().x()*Math.cos(teta)+v2().get().x()*Math.sin(teta), 
				center().get().y()+v1().get().y()*Math.cos(teta)+v2().get().y()*Math.sin(teta));		
	}
	
	/** 
	 * Check if two ellipses intersect/overlap
	 * @param e1 other ellipse
	 * @return true if overlap
	 */
	public boolean overlapWith(Ellipse e1) {
		// Samples 128 boundary points of the other ellipse, steps of pi/64 covering [-pi, pi);
		// very small overlaps between samples can go unnoticed.
		for (int i=-64;i<64;i++) {
			if (inside(e1.getPoint((Math.PI/64)*i))) return true;
		}
		
		// The reverse check catches this ellipse's boundary lying inside the other, for example
		// when one contains the other.
		for (int i=-64;i<64;i++) {
			if (e1.inside(getPoint((Math.PI/64)*i))) return true;
		}		
		
		return false;
	}
	
	/** Area of the ellipse */
	public double area() {
		return Math.PI*Vecs.length(v1().get())*Vecs.length(v2().get());
	}
	
	@Override
	public String toString() {
		return "("+center().get()+","+Vecs.length((v1().get()))+","+Vecs.length((v2().get()))+")";
	}
}
