/*
 * Combines the success and failure callbacks into one listener type.
 */
package net.rendadex.mobile.net

interface ConnectionStatusListener: ConnectionSuccessListener, ConnectionFailureListener
