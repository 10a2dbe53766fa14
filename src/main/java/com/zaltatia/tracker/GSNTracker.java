/*
 * Abstract base for a tracker: subclasses supply signature building, custom and debug log sending,
 * action-time derivation and handling of a service's answer, and they share the filter list and
 * the _testSDK flag kept here.
 */
package com.zaltatia.tracker;

public abstract class GSNTracker {
    // stripped from every value of a log before it is URL-encoded
    protected static final String[] FILTER_STRING = {"'", ";", "<", ">", "\\", "\r", "\n", "--"};

    protected boolean _testSDK;

    protected abstract void clear();

    protected abstract void initSignature();

    protected abstract String generateSignature(String pPartnerID, String pAppName);

    protected abstract void initSignatureLog();

    protected abstract void initSignatureDirect();

    protected abstract void sendLogCustom(String pLogName, String pLogValue);

    protected abstract void sendLogDebug(String actionType, String url);

    protected abstract String generateActionTime();

    protected abstract void onResponseService(String in_actionType, String in_data);
}
