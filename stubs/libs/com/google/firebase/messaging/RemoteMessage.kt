// Stand-in for Firebase Cloud Messaging (no Google servers here): a message handed to the app.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val messageId: String?)
