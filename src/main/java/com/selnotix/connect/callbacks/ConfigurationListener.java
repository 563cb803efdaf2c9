/*
 * Callback contract: implementers are handed a non-null DapiConfigurations whenever configurations
 * arrive.
 */
package com.selnotix.connect.callbacks;

import com.selnotix.connect.data.models.DapiConfigurations;

import org.jetbrains.annotations.NotNull;

public interface ConfigurationListener {

  void onConfigurationsReceived(
      @NotNull DapiConfigurations dapiConfigurations
  );

}
