/*
 * A FrameLayout that sees every touch before its children do. On a press or a drag it calls back
 * the hosting context, if that context implements UpdateMapAfterUserInteraction, and then hands
 * the event on unchanged.
 */
package no.priteria.routeplanner.common.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map view and tells the host activity when the user touches or drags the map, so the
 * map stops following the location.
 */
public class TouchableWrapper extends FrameLayout {

    public interface UpdateMapAfterUserInteraction {
        void onUpdateMapAfterUserInteraction();
    }

    public TouchableWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // This also fires on every ACTION_MOVE, so one drag calls the callback many times. A
        // context that does not implement the interface gets no call.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
                && getContext() instanceof UpdateMapAfterUserInteraction) {
            ((UpdateMapAfterUserInteraction) getContext()).onUpdateMapAfterUserInteraction();
        }
        return super.dispatchTouchEvent(event);
    }
}
