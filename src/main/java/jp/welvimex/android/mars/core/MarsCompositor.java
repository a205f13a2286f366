/*
 * Splits the viewer's three page slots between two compositors created by the viewer and tracks,
 * per compositor, the list of page rectangles that are reported through its TextureContext.
 * setAttachMode chooses which slots each compositor receives from the attach mode and the spread
 * direction, resets all three pages, and then calls updateRects, which rebuilds both lists with
 * the same slot mapping. Each TextureContext invalidates by requesting a render on its own
 * compositor and reports the viewer's textureScale and the shared zoom field.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.welvimex.android.mars.core.util.MarsLog;

public class MarsCompositor {
    public final Compositor primaryCompositor;
    public final Compositor secondaryCompositor;
    final TextureContext primaryContext;
    final TextureContext secondaryContext;
    private final ViewerCore viewer;
    /**
     * CopyOnWriteArrayList iterators work on a snapshot, so a reader iterating the list returned
     * by getDirtyRects is not disturbed while updateRects clears and refills it.
     */
    private CopyOnWriteArrayList<Rect> primaryRects = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Rect> secondaryRects = new CopyOnWriteArrayList<>();
    /**
     * Stays null until the first setAttachMode call; while null, updateRects leaves both rect
     * lists empty.
     */
    private MarsCompositor.AttachMode attachMode;
    /**
     * Shared by both texture contexts, which return it from getHeight.
     */
    float zoom = 1.0f;
    GutterMode gutterMode = GutterMode.SHOW_IF_BOTH_REFLOWABLE;

    MarsCompositor(@NonNull ViewerCore viewer) {
        this.viewer = viewer;
        primaryCompositor = viewer.createCompositor(true);
        secondaryCompositor = viewer.createCompositor(false);
        // Both anonymous contexts differ only in which compositor they invalidate and which rect
        // list they return.
        primaryContext = new TextureContext() {
            @Override
            public final void invalidate() {
                primaryCompositor.requestRender();
            }

            @Override
            public final float getWidth() {
                return MarsCompositor.this.viewer.textureScale;
            }

            @Override
            public final float getHeight() {
                return zoom;
            }

            @NonNull
            @Override
            public final List<Rect> getDirtyRects() {
                return primaryRects;
            }
        };
        secondaryContext = new TextureContext() {
            @Override
            public final void invalidate() {
                secondaryCompositor.requestRender();
            }

            @Override
            public final float getWidth() {
                return MarsCompositor.this.viewer.textureScale;
            }

            @Override
            public final float getHeight() {
                return zoom;
            }

            @NonNull
            @Override
            public final List<Rect> getDirtyRects() {
                return secondaryRects;
            }
        };
    }

    final void setCurlAttach(boolean firstPage) {
        setAttachMode(firstPage ?
                MarsCompositor.AttachMode.CURL_CENTER : MarsCompositor.AttachMode.SLIDE);
    }

    /**
     * Setting the current mode again returns before any reset, so repeated calls do not reset the
     * pages.
     */
    final void setAttachMode(@NonNull MarsCompositor.AttachMode mode) {
        if (mode == attachMode) {
            return;
        }

        (new Object[1])[0] = mode;
        MarsLog.info();
        attachMode = mode;

        // All three slots are reset before the new mode hands any of them to a compositor.
        viewer.resetPage(0);
        viewer.resetPage(1);
        viewer.resetPage(2);

        // SLIDE gives all three slots to one compositor, the primary when the spread runs right to
        // left and the secondary otherwise; CURL_CENTER gives only slot 1 to that same compositor;
        // CURL_LEFT gives slots 0 and 1 and CURL_RIGHT gives slots 1 and 2 to primary and
        // secondary respectively. updateRects repeats this mapping, so a new mode must be added to
        // both switches.
        switch (mode) {
            case SLIDE:
                if (viewer.isSpreadRightToLeft()) {
                    primaryCompositor.setPageIndex(0);
                    primaryCompositor.setPageIndex(1);
                    primaryCompositor.setPageIndex(2);
                } else {
                    secondaryCompositor.setPageIndex(0);
                    secondaryCompositor.setPageIndex(1);
                    secondaryCompositor.setPageIndex(2);
                }
                break;
            case CURL_CENTER:
                if (viewer.isSpreadRightToLeft()) {
                    primaryCompositor.setPageIndex(1);
                } else {
                    secondaryCompositor.setPageIndex(1);
                }
                break;
            case CURL_LEFT:
                primaryCompositor.setPageIndex(0);
                secondaryCompositor.setPageIndex(1);
                break;
            case CURL_RIGHT:
                primaryCompositor.setPageIndex(1);
                secondaryCompositor.setPageIndex(2);
                break;
            default:
                throw new IllegalArgumentException("mode=" + mode);
        }

        updateRects();
    }

    /**
     * Adds the rect of a slot from 0 to 2 only when bit 8 of its page flags is set and the gutter
     * mode allows it: NONE never adds, SHOW always adds, and SHOW_IF_BOTH_REFLOWABLE adds only
     * when bit 4 is clear. For example, flags 8 add the rect in the default mode while flags 12 do
     * not; any other position throws IllegalArgumentException.
     */
    private void collectRects(@NonNull List<Rect> rects, int position) {
        viewer.checkAlive();
        if (position < 0 || 3 <= position) {
            throw new IllegalArgumentException();
        }
        boolean visible = false;
        if ((viewer.pageStates[position].flags & 8) != 0) {
            switch (gutterMode) {
                case NONE:
                    break;
                case SHOW_IF_BOTH_REFLOWABLE:
                    viewer.checkAlive();
                    if (position < 0 || 3 <= position) {
                        throw new IllegalArgumentException();
                    }
                    visible = (viewer.pageStates[position].flags & 4) == 0;
                    break;
                case SHOW:
                    visible = true;
                    break;
                default:
                    throw new IllegalStateException();
            }
        }

        if (visible) {
            rects.add(viewer.getPageRect(position));
        }
    }

    /**
     * Both lists are cleared first, so a slot that no longer qualifies drops out even when the
     * attach mode is unchanged.
     */
    final void updateRects() {
        primaryRects.clear();
        secondaryRects.clear();

        if (attachMode == null) {
            return;
        }

        switch (attachMode) {
            case SLIDE:
                List<Rect> rects;
                if (viewer.isSpreadRightToLeft()) {
                    rects = primaryRects;
                } else {
                    rects = secondaryRects;
                }

                collectRects(rects, 0);
                collectRects(rects, 1);
                collectRects(rects, 2);

                break;
            case CURL_CENTER:
                if (viewer.isSpreadRightToLeft()) {
                    collectRects(primaryRects, 1);
                } else {
                    collectRects(secondaryRects, 1);
                }
                break;
            case CURL_LEFT:
                collectRects(primaryRects, 0);
                collectRects(secondaryRects, 1);
                break;
            case CURL_RIGHT:
                collectRects(primaryRects, 1);
                collectRects(secondaryRects, 2);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    enum AttachMode {
        SLIDE, CURL_CENTER, CURL_LEFT, CURL_RIGHT,
    }
}
