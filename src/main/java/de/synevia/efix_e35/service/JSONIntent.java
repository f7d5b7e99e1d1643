/*
 * An Intent base class whose constructor runs the subclass hooks: first defineCallingActivity,
 * which sets the target class, then definePutExtras. Because both run from the superclass
 * constructor, the subclass's own field initializers have not run yet when they are called.
 */
package de.synevia.efix_e35.service;

import android.content.Context;
import android.content.Intent;

public abstract class JSONIntent extends Intent
{
    public abstract void definePutExtras();
    public abstract Class defineCallingActivity();

    private Class activityToCall;
    public Context callingContext;

    public JSONIntent()
    {
        super();
        setActivityToCall(defineCallingActivity());
        definePutExtras();
    }

    public Class getActivityToCall() {
        return activityToCall;
    }

    public void setActivityToCall(Class activityToCall) {
        this.activityToCall = activityToCall;
    }
}
