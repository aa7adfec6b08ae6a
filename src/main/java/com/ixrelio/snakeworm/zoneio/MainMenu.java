/*
 * Empty class with no members, declaring no state or behavior.
 */
package com.ixrelio.snakeworm.zoneio;

public class MainMenu {
}
