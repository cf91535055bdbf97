/*
 * Stand-in for the SMS payment kit's paint callback interface, which cannot be had here.
 * bwPaySMS only names it as a constructor parameter type.
 */
package calvirex;

public interface IISmsPaint {
}
