/*
 * Adds app-level event codes and extra key names on top of the inherited receiver definitions. The
 * codes are plain int constants. Nothing here checks that they are unique, so a new event must not
 * reuse a value already listed.
 */
package com.velmetra.fuelfeed.common.basic;

import com.velmetra.dataplicity.core.receivers.ActivityReceiverCoreDef;

public class ActivityReceiverDef extends ActivityReceiverCoreDef {

    //EVENTS
    public static final int EVENT_CLOSE_SINGLE_TASKS        = 12;
    public static final int EVENT_CLOSE_SPECIFIED_ACTIVITIES= 13;
    public static final int EVENT_HOME                      = 8;
    public static final int EVENT_LOGIN_DONE                = 11;
    public static final int EVENT_MENU_BAR_SELECTED_ITEM   = 21;
    public static final int EVENT_OPEN_ACTIVITY             = 9;
    public static final int EVENT_SESSION_EXPIRED           = 6;
    public static final int EVENT_SHUTDOWN                  = 5;
    public static final int EVENT_VERSION_EXPIRED           = 10;

    //EXTRAS
    public static final String EXTRA_ACTIVITIES_TO_CLOSE    = "activitiesToClose";
    public static final String EXTRA_OPEN_ACTIVITY          = "openActivity";
    public static final String EXTRA_MENU_BAR_SELECTED_ITEM          = "menuBarSelectedItem";

}
