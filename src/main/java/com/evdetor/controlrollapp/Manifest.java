/*
 * Holds the MAPS_RECEIVE permission name as a string constant.
 */
package com.evdetor.controlrollapp;

public final class Manifest
{
  public static final class permission
  {
    public static final String MAPS_RECEIVE = "com.evdetor.controlrollapp.permission.MAPS_RECEIVE";
  }
}
