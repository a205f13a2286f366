/*
 * Runnable that appends one command to the viewer core's command buffer. The command is two fixed
 * bytes, then pageIndex, offset and selector. After the write succeeds, it stores -1 under
 * pageIndex in requestStates.
 */
package jp.welvimex.android.mars.core;

import java.nio.BufferOverflowException;

class MarsView$3 implements Runnable {

    /**
     * Set by whoever builds this Runnable before it runs; run copies them into locals.
     */
    int pageIndex;
    int offset;
    String selector;
    MarsView view;

    @Override
    public void run() {
        ViewerCore viewercore = view.viewerCore;
        int i = pageIndex;
        int j = offset;
        String s = selector;
        // Taken before any byte is written, so the retry starts again from the beginning of this
        // command.
        int k = viewercore.commandBuffer.position();
        do {
            try {
                viewercore.commandBuffer.put((byte) 27);
                viewercore.commandBuffer.put((byte) 0);
                viewercore.commandBuffer.putInt(i);
                viewercore.commandBuffer.putInt(j);
                ViewerCore.putString(viewercore.commandBuffer, s);
                break;
            }
            catch (BufferOverflowException _ex) {
                // Grow the buffer from the saved position and write the command again.
                viewercore.growCommandBuffer(k);
            }
        } while (true);
        // Runs only after the whole command fits in the buffer.
        viewercore.requestStates.put(i, -1);
    }
}
