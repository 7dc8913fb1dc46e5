/*
 * Declares accessor pairs for one day's stored statistics: date, day number, distance, average
 * speed, coasting seconds and push counts each split by with or without drive, and two battery
 * usage percentages. Each of the ten values has one realmGet$ and one realmSet$ method.
 */
package io.realm;

import java.util.Date;

public abstract interface SingleDayDataRealmProxyInterface
{
  public abstract Date realmGet$date();
  
  public abstract int realmGet$dayNumber();
  
  public abstract double realmGet$distanceInMiles();
  
  public abstract double realmGet$averageSpeedInMPH();
  
  public abstract double realmGet$averageCoastSecondsWithDrive();
  
  public abstract double realmGet$averageCoastSecondsWithoutDrive();
  
  public abstract int realmGet$pushesWithDrive();
  
  public abstract int realmGet$pushesWithoutDrive();
  
  public abstract double realmGet$batteryUsagePercentSD();
  
  public abstract double realmGet$batteryUsagePercentPT();
  
  /**
   * Each setter takes the same type its matching getter returns; the interface itself sets no
   * range or null rule.
   */
  public abstract void realmSet$date(Date date);
  
  public abstract void realmSet$dayNumber(int dayNumber);
  
  public abstract void realmSet$distanceInMiles(double distanceInMiles);
  
  public abstract void realmSet$averageSpeedInMPH(double averageSpeedInMPH);
  
  public abstract void realmSet$averageCoastSecondsWithDrive(double averageCoastSecondsWithDrive);
  
  public abstract void realmSet$averageCoastSecondsWithoutDrive(double averageCoastSecondsWithoutDrive);
  
  public abstract void realmSet$pushesWithDrive(int pushesWithDrive);
  
  public abstract void realmSet$pushesWithoutDrive(int pushesWithoutDrive);
  
  public abstract void realmSet$batteryUsagePercentSD(double batteryUsagePercentSD);
  
  public abstract void realmSet$batteryUsagePercentPT(double batteryUsagePercentPT);
}
