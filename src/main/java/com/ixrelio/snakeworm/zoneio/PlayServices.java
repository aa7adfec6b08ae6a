/*
 * Interface that declares no methods, so implementing it adds nothing.
 */
package com.ixrelio.snakeworm.zoneio;

public interface PlayServices {
}
