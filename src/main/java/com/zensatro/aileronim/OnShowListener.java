/*
 * Type given to AileronIM.setOnShowListener; it declares no methods.
 */
package com.zensatro.aileronim;

public interface OnShowListener {
}
