package com.ralritia.law.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission string for JPush messages, scoped by the application id.
     */
    public static final String JPUSH_MESSAGE = "com.ralritia.law.app.permission.JPUSH_MESSAGE";
  }
}
