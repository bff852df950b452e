/*
 * Single-method contract through which a pending request is cancelled.
 */
package net.rendadex.mobile.net

interface RequestCancellation
{
    fun cancelRequest()
}
