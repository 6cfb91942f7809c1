// Stand-in for Crashlytics' static session data (type only).
package com.google.firebase.crashlytics.internal.model;

public class StaticSessionData {
}
