/*
 * Objects with a float weight that can be compared with one another.
 */
package com.zensatro.msat.common;

public interface Weighted extends Comparable<Weighted>
{
	public float getWeight();
}
