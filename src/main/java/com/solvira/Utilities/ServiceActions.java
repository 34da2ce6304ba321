package com.solvira.Utilities;

/**
 * Actions that CurtainServiceBeta dispatches on, and the range of its opacity seekbar.
 */
public class ServiceActions {
    /**
     * CurtainServiceBeta picks its work by these exact strings, so senders and the service must
     * use the same values.
     */
    public static final String startForegroundAction = "com.solvira.beta.action.startforeground";
    public static final String stopForegroundAction = "com.solvira.beta.action.stopforeground";
    public static final String callReceivedAction = "com.solvira.beta.action.callreceived";
    public static final String callEndedAction = "com.solvira.beta.action.callended";
    /** The seekbar's progress divided by 100 is the curtain's opacity. */
    public static final int seekbarMax = 100;
}
