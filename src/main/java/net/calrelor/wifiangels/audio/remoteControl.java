/*
 * Empty class with no fields or methods.
 */
package net.calrelor.wifiangels.audio;

public class remoteControl {
}
