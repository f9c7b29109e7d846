/*
 * Evaluation screen for an event: it reads the event passed in the intent and picks the header
 * type from the event's status, join flag and evaluation state.
 */
package com.synetix.joywok.app.event;

import com.synetix.joywok.app.evaluation.EvaluationActivity;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.events.RefreshEvent;

public class EventEvaluationActivity extends EvaluationActivity {

    private JMEvent jmEvent;

    @Override
    protected void initExtra() {
        jmEvent = (JMEvent) getIntent().getSerializableExtra("JMEvent");
    }

    @Override
    protected int getHeaderType() {
        // Header 3 is kept when no event was passed, when the status is not 1, 2 or 3, or when the
        // user has not joined (is_join other than 1).
        int type = 3;
        if (jmEvent != null) {
            if (jmEvent.status == 1) {
                type = 0;
            } else if (jmEvent.status == 2 || jmEvent.status == 3) {
                if (jmEvent.is_join == 1) {
                    if (isEvaluated()) {
                        type = 2;// 活动已评价
                    } else {
                        type = 1; // 活动未评价
                    }
                }

            }

        }
        return type;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when isReview is set does closing this screen post a refresh event, which lets bus
        // subscribers reload.
        if (isReview) {
            mBus.post(new RefreshEvent.RefreshEventActivity());
        }
    }
}
