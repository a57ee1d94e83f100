/*
 * Holds a three-component vector of doubles. Every operation returns a new Vector or a number and
 * leaves both operands unchanged. The operations are sum, difference, cross and dot products,
 * length, exact equality and the cosine of the angle between two vectors.
 */
package me.mga.parquimetro;

public class Vector {
	
	private double x;
	private double y;
	private double z;
	
	
	public Vector(double aX, double aY, double aZ) {
		this.x =aX;
		this.y =aY;
		this.z =aZ;
		
	}
	
	public Vector() {
		this.x =0;
		this.y =0;
		this.z =0;
		
	}
	
	public Vector add(Vector v) {
		return new Vector(this.x + v.x, this.y + v.y, this.z + v.z);
	}
	
	public Vector subtract(Vector v) {
		return new Vector(this.x - v.x, this.y - v.y, this.z - v.z);
	}
	
	/**
	 * Right-handed cross product: <1,0,0> crossed with <0,1,0> gives <0,0,1>.
	 */
	public Vector cross(Vector v) {
		Vector ret = new Vector();
		ret.x = this.y * v.z - this.z * v.y;
		ret.y = this.z * v.x - this.x * v.z;
		ret.z = this.x * v.y - this.y * v.x;
		return ret;
	}

	
	public double length() {
		return Math.sqrt(Math.pow(this.x,2) + Math.pow(this.y,2) + Math.pow(this.z,2));
	}
	
	/**
	 * Compares each component with ==, so values that differ only by rounding are unequal.
	 */
	public boolean equals(Vector v) {
		return (this.x == v.x && this.y == v.y && this.z == v.z);
	}
	
	public double dot(Vector v) {
		Vector product = new Vector(this.x * v.x, this.y * v.y, this.z * v.z);
		return product.x + product.y + product.z;
	}
	
	//cosine of the angle between the vectors
	public double cos(Vector v) {
		// If either vector has zero length, the dot product is 0 and 0 divided by 0 gives NaN.
		return this.dot(v) / (this.length() * v.length());
	}
	
	@Override
	public String toString() {
		return "<" + this.x + ", " + this.y + ", " + this.z + ">";
		
	}
}
