/*
 * Told when a page has finished drawing, or when a draw was missed.
 */
package com.talbeza.bookreader;

public interface DrawListener {
    void onPageDrawFinished();

    void onPageDrawMiss();
}
