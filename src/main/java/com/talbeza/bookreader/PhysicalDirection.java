/*
 * Physical movement directions, mapped to forward or backward according to a book's page
 * progression direction.
 */
package com.talbeza.bookreader;

import com.talbeza.bookreader.container.PageProgressionDirection;

public enum PhysicalDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT;

    /**
     * @return direction の前方動作であれば true
     */
    public final boolean isForward(PageProgressionDirection direction) {
        // RIGHT is forward only for left-to-right books; LEFT, UP and DOWN are forward only for
        // any other progression.
        return (this == RIGHT) == (direction == PageProgressionDirection.LEFT_TO_RIGHT);
    }

    /**
     * @param isRightButton trueの場合右側を物理的に進む動作
     */
    public static PhysicalDirection convertToPhysicalDirection(boolean isRightButton, PageProgressionDirection direction) {
        boolean toRight = isRightButton;
        // The right button gives RIGHT in left-to-right books and LEFT otherwise; the left button
        // gives the reverse.
        boolean leftToRight = (toRight == (direction == PageProgressionDirection.LEFT_TO_RIGHT));
        if (leftToRight) {
            return RIGHT;
        }
        return LEFT;
    }
}
