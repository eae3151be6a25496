/*
 * Keeps a process-wide record of open activities in a static Stack so any code can look them up or
 * finish them, and implements a press-twice-to-exit check. Activities are added by push and taken
 * out by remove, finishActivity or finishAllActivities. The stack is created only in push, so the
 * other methods need push to have run first. getInstance lazily makes the one instance that holds
 * lastExitTime.
 */
package com.renlalio.cloudlibrary;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.renlalio.cloudlibrary.R;

import java.util.Stack;

public class ActivityStack {
    private static Stack<Activity> activityStack;
    private static ActivityStack instance;
    private long lastExitTime;

    private ActivityStack() {
    }

    /**
     * single instance
     */
    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * new a activity to stack(save)
     */
    public void push(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        activityStack.add(activity);
    }

    /**
     * remove the activity from stack(destroy)
     */
    public void remove(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
        }
    }

    /**
     * get top activity
     */
	public Activity getTopActivity() {
        // lastElement throws NoSuchElementException on an empty stack, so callers need at least
        // one pushed activity; the same holds for finishCurrentActivity.
        return activityStack.lastElement();
    }

    public void finishCurrentActivity() {
        Activity activity = activityStack.lastElement();
        finishActivity(activity);
    }

    /**
     * finish activity
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            activity.finish();
        }
    }

    /**
     * finish activity by class
     */
    public void finishActivityByClass(Class<?> cls) {
        // Matches the exact class only, from the oldest entry up; returning right after the first
        // finish also ends the loop before the removal could break its iterator.
        for (Activity ac : activityStack) {
            if (ac.getClass().equals(cls)) {
                finishActivity(ac);
                return;
            }
        }
    }

    /**
     * get current activity by special class activity
     */
    public Activity getActivity(Class<?> cls) {
        for (Activity ac : activityStack) {
            if (ac.getClass().equals(cls)) {
                return ac;
            }
        }
        return null;
    }

    /**
     * finish the topmost non-null activity; the class argument is not used
     */
    public void finishTopActivity(Class<?> cls) {
        // Calls finish without taking the entry off the stack, unlike finishActivity, so the entry
        // stays until remove is called.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            if (null != activityStack.get(i)) {
                activityStack.get(i).finish();
                break;
            }
        }
    }

    /**
     * finish all activity
     */
    public void finishAllActivities() {
        for (int i = 0, size = activityStack.size(); i < size; i++) {
            if (null != activityStack.get(i)) {
                activityStack.get(i).finish();
            }
        }
        activityStack.clear();
    }

    /**
     * exit APP
     *
     * @param context context used to show the toast
     */
	public void exitApp(Context context) {
        // lastExitTime starts at 0, so the first call shows the toast; e.g. a call at 10000 ms and
        // then one at 11500 ms (gap 1500) finishes everything, while a gap of 2500 ms shows the
        // toast again.
        if ((System.currentTimeMillis() - lastExitTime) > 2000) {
            Toast.makeText(context, R.string.common_exit_click_one_more, Toast.LENGTH_SHORT).show();
            lastExitTime = System.currentTimeMillis();
        } else {
            try {
                finishAllActivities();
            } catch (Exception e) {
            }
        }
    }
}
