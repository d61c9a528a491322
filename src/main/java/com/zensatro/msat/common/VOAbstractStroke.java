/*
 * Stroke marker type that adds nothing beyond the weight and comparison from Weighted.
 */
package com.zensatro.msat.common;

public interface VOAbstractStroke extends Weighted {
}
