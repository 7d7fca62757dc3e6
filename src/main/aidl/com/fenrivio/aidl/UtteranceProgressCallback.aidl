package com.fenrivio.aidl;

oneway interface UtteranceProgressCallback {
    void onStart(String utteranceId);
    void onDone(String utteranceId);
}
