/*
 * Builds the argument-free navigation action from the permissions screen to the monitor screen.
 */
package com.obdavan.gopherMonitor.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.obdavan.gopherMonitor.R;

public class PermissionsFragmentDirections {
  private PermissionsFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionPermissionsToMonitor() {
    // Each call returns a new object that holds just the action ID.
    return new ActionOnlyNavDirections(R.id.action_permissions_to_monitor);
  }
}
