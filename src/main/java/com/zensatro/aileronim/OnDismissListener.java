/*
 * Type given to AileronIM.setDismissListener; it declares no methods.
 */
package com.zensatro.aileronim;

public interface OnDismissListener {
}
