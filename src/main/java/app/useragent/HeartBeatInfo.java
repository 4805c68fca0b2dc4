/*
 * Defines an AutoValue value type pairing a non-null name with a non-null version.
 */
package app.useragent;

import com.google.auto.value.AutoValue;

import javax.annotation.Nonnull;

@AutoValue
public abstract class HeartBeatInfo
{
  @Nonnull
  public abstract String getName();

  @Nonnull
  public abstract String getVersion();
}
