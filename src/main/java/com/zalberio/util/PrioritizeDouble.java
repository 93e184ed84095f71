/*
 * Pairs a double value with an int priority and sorts such pairs by value, using priority only to
 * break ties; equals and hashCode use the same two fields.
 */
package com.zalberio.util;

public class PrioritizeDouble implements Comparable{
	private double value;
	private int priority;
	
	public PrioritizeDouble(int priority, double value){
		super();
		this.value = value;
		this.priority = priority;
	}
	
	public boolean equals(Object obj){
		boolean status = false;
		
		if(obj instanceof PrioritizeDouble){
			PrioritizeDouble objPd = (PrioritizeDouble) obj;
			status = this.value == objPd.value && this.priority == objPd.priority;
		}
		return status;
	}
	
	public int hashCode(){
		// 0.0 and -0.0 are equal here, so both hash as 0.0.
		return new Double(this.value == 0d ? 0d : this.value).hashCode() + new Integer(this.priority).hashCode();
	}

	public int compareTo(Object other) {
		PrioritizeDouble objPd = (PrioritizeDouble) other;
		// Values equal under ==, including 0.0 against -0.0, fall back to priority, so (1, 2.5)
		// sorts before (3, 2.5), while (9, 1.0) sorts before (1, 2.0).
		return this.value == objPd.value ? new Integer(this.priority).compareTo(new Integer(objPd.priority)) : new Double(this.value).compareTo(new Double(objPd.value));
	}

	public double getValue(){
		return value;
	}
	
	public int getPriority(){
		return priority;
	}
	
}
