package cn.m4399.operate;

/**
 * The ball's own window: where it is, whether it is on screen, and what the user does with it.
 */
interface FloatBallView {

    interface FloatBallListener {
        /**
         * The ball was tapped.
         */
        void onClick();

        /**
         * The ball stopped moving, tucked at an edge or settled.
         */
        void onDismiss();

        /**
         * The user drags the ball; x and y are its new top left corner.
         */
        void onMoved(int x, int y);

        /**
         * The user let go of the ball; it now moves to the nearest edge by itself.
         */
        void onDragStart();

        /**
         * The ball reached the edge after the user let go.
         */
        void onDragEnd();

        /**
         * The ball was long pressed and shows in full again.
         */
        void onShow();
    }

    boolean isAttached();

    void restorePosition();

    void setListener(FloatBallListener listener);

    void attachToWindow();

    void detachFromWindow();

    /**
     * Remembers where the ball is, as parts of the screen size.
     *
     * @param temporary true keeps it for this ball only; false also stores it for later starts.
     */
    void savePercent(boolean temporary);

    void onSizeChanged(int width, int height);

    /**
     * The top left corner of the ball, the same point that onMoved reports.
     */
    int getPositionX();

    int getPositionY();

    /**
     * Changes only whether the ball shows; it stays attached to the window.
     */
    void setVisibility(int visibility);

    void updateLayout();

    void setDraggable(boolean draggable);
}
