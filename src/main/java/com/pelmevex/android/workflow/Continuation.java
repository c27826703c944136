/*
 * Single-method callback interface; implementers put the next step in proceed.
 */
package com.pelmevex.android.workflow;

public interface Continuation {

    void proceed();
}
