package com.ixvonix.lib;

import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of filter hosts that shares a context, forwards frames and draw calls
 * to its enabled children, and reports face state changes to a handler.
 */
public class RenderGroup implements FilterHost {

    /**
     * Context handed to every child.
     */
    private Context context;

    /**
     * Whether this group is drawn.
     */
    private boolean enabled;

    // Handler that receives face state messages
    private WeakReference<Handler> handlerRef;

    /**
     * Children in add order; draw, updateFrames and applyFrame visit them in this order, and
     * addChild keeps one entry per equal child.
     */
    private List<FilterHost> children;

    /**
     * Creates an empty render group.
     */
    public RenderGroup() {
        children = new ArrayList<FilterHost>();
        context = null;
        enabled = true;
    }

    /**
     * Returns the backing list itself, so changes made through it skip the context handling that
     * addChild and removeChild do.
     */
    public List<FilterHost> getChildren() {
        return children;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final void setEnabled(boolean state) {
        enabled = state;
    }

    @Override
    public final void setContext(Context ctx) {
        context = ctx;

        // Nested groups repeat this, so a context set on the root reaches every descendant.
        for (int i = 0; i < children.size(); i++) {
            children.get(i).setContext(ctx);
        }
    }

    public final void addChild(FilterHost renderable) {
        // A child that is already present is neither added again nor given the context again.
        if (!children.contains(renderable)) {
            // The child takes the current context, which is null until setContext has been called.
            renderable.setContext(context);
            children.add(renderable);
        }
    }

    public final void removeChild(FilterHost renderable) {
        if (children.contains(renderable)) {
            children.remove(renderable);
            // A removed child loses its context, so it does not keep this group's context.
            renderable.setContext(null);
        }
    }

    /**
     * Passes the face data of the current frame to all children.
     * <p>
     * Nested groups get this group's handler and are updated recursively.
     * Filter programs are enabled and get the data of every face; the
     * resulting landmarks are checked for face state changes.
     *
     * @param faceDataList The face data list to be handled.
     */
    public final void updateFrames(List<FaceData> faceDataList) {
        int numFaces = faceDataList.size();
        for (FilterHost renderable : children) {
            if (renderable instanceof RenderGroup) {
                if (handlerRef != null) {
                    ((RenderGroup) renderable).setHandler(handlerRef.get());
                }
                ((RenderGroup) renderable).updateFrames(faceDataList);
            } else if (renderable instanceof BaseFilterProgram) {
                BaseFilterProgram program = (BaseFilterProgram) renderable;
                if (numFaces > 0) {
                    renderable.setEnabled(true);
                    for (int faceNum = 0; faceNum < numFaces; faceNum++) {
                        program.updateLandmarks(faceDataList.get(faceNum), faceNum);
                        float[] landmarks = program.getLandmarkBuffer(faceNum);
                        // Called once per face, so one frame can send several messages.
                        sendFlags(landmarks);
                    }
                } else {
                    renderable.setEnabled(true);
                }
            }
        }
    }

    /**
     * Sends MSG_TIP with arg1 0 for open lips and arg1 1 for closed eyes, arg2 1 in both
     * cases; the same landmarks can send both. Nothing is sent for null landmarks, before
     * setHandler, or once the handler has been collected.
     */
    private void sendFlags(float[] landmarks) {
        if (landmarks != null && handlerRef != null) {
            Handler handler = handlerRef.get();
            if(null != handler) {
                boolean open = FaceStateDetector.isLipOpen(landmarks);
                if(open) {
                    handler.sendMessage(handler.obtainMessage(CameraFragmentHandler.MSG_TIP, 0, 1));
                }
                boolean close = FaceStateDetector.isEyesClosed(landmarks);

                if(close) {
                    handler.sendMessage(handler.obtainMessage(CameraFragmentHandler.MSG_TIP, 1, 1));
                }
            }
        }
    }

    @Override
    public final void draw(RenderFrame frame) {
        // Drawing follows child order, so later children draw over earlier ones; disabled children
        // are skipped.
        for (FilterHost host : children) {
            //If disabled, no need to draw it
            if(host.isEnabled()) {
                host.draw(frame);
            }
        }
    }

    /**
     * Passes the face data to every enabled filter program of this group.
     */
    public final void applyFrame(FaceData data) {
        // Only direct filter program children get the data; nested groups are not visited.
        for (FilterHost host : children) {
            if (host.isEnabled()) {
                if(host instanceof BaseFilterProgram) {
                    BaseFilterProgram program = (BaseFilterProgram) host;
                    program.onLandmarks(data);
                }
            }
        }
    }

    /**
     * Only the first handler is kept; later calls are ignored, even with a different handler. It
     * is held weakly, so it can be collected.
     */
    public void setHandler(Handler mainHandler) {
        if (handlerRef == null) {
            handlerRef = new WeakReference<>(mainHandler);
        }
    }

}
