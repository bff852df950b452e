package net.rendadex.mobile.model

/**
 * An object (usually a model object) that has a cloudId, which is a string representing
 * the remote cloud object at the cloud endpoint.
 */
interface CloudObject {
    /**
     * The string the cloud API uses to reference the remote object that this one
     * represents.
     */
    val cloudId: String?
}
