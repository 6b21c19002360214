/*
 * Builds the argument-free navigation action from the monitor screen to the permissions screen.
 */
package com.obdavan.gopherMonitor.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.obdavan.gopherMonitor.R;

public class MonitorFragmentDirections {
  /**
   * The private constructor keeps this static-only holder from being instantiated.
   */
  private MonitorFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionMonitorToPermissions() {
    return new ActionOnlyNavDirections(R.id.action_monitor_to_permissions);
  }
}
