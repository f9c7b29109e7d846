/*
 * Opens EventEvaluationActivity for an event. It packs the event's id, name and rate under
 * EvaluationActivity's extra keys, with object type "jw_n_events", and adds the whole JMEvent
 * under the "JMEvent" key.
 */
package com.synetix.joywok.app.evaluation;

import android.content.Context;
import android.content.Intent;

import com.synetix.joywok.app.event.EventEvaluationActivity;
import com.synetix.joywok.data.JMEvent;

public class EvaluationHelper {

    public static void startEventsEvaluation(Context context, JMEvent item) {
        Intent intent = new Intent(context, EventEvaluationActivity.class);
        // The activity sends this type string together with the id in its review requests.
        intent.putExtra(EvaluationActivity.EXTRA_OBJ_TYPE, "jw_n_events");
        intent.putExtra(EvaluationActivity.EXTRA_OBJ_ID, item.id);
        intent.putExtra(EvaluationActivity.EXTRA_OBJ_NAME, item.name);
        intent.putExtra(EvaluationActivity.EXTRA_OBJ_RATE, item.rate);
        intent.putExtra("JMEvent",item);

        context.startActivity(intent);
    }
}
