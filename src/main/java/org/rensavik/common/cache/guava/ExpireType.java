/*
 * Enumerates two expiry modes, access-based and write-based.
 */
package org.rensavik.common.cache.guava;

public enum ExpireType {
	EXPIRE_AFTER_ACCESS,EXPIRE_AFTER_WRITE;
}
