/*
 * Static unit conversions: Fahrenheit and Celsius, kilograms and pounds at 0.4536 kg per pound,
 * and byte counts formatted through StringUtility.
 */
package zenvizo.transform.mapplets;

import zenvizo.util.StringUtility;

public class UnitMapplet 
{
 public static Double tempF2C (Double a)
 {
  // 212 gives (212-32)/1.8 = 100.
  return (a-32)/1.8;
 } 
 public static Double tempC2F (Double a)
 {
  return a*1.8 +32.0;
 } 
 public static Double weigthK2P (Double a)
 {
  return a/0.4536;
 } 
 public static Double weigthP2K (Double a)
 {
  return a*0.4536;
 } 
 public static String humanReadableByteCount(long size) 
 {
  return StringUtility.humanReadableByteCount(size, true);
 }
}
